/*
 * Lets a RecyclerView list adapter treat CvRows with the same index as one item. The item is
 * redrawn whenever any data-class field differs.
 */
package com.lorvenor.dcc.controller

import androidx.recyclerview.widget.DiffUtil

class ByteRowDiffCallback : DiffUtil.ItemCallback<CvRow>() {
    override fun areItemsTheSame(oldItem: CvRow, newItem: CvRow): Boolean {
        return oldItem.index == newItem.index
    }

    override fun areContentsTheSame(oldItem: CvRow, newItem: CvRow): Boolean {
        // Keď sa zmení value alebo state, chceme updatnúť
        return oldItem == newItem
    }
}
