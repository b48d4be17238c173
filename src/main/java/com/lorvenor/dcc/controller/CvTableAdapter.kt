package com.lorvenor.dcc.controller

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lorvenor.dcc.controller.databinding.ItemByteRowBinding

/**
 * Shows each row's byte in decimal, hex and binary fields. A confirmed edit is only reported
 * through onValueEdited with the row's own index, so the list shown here changes only when the
 * caller submits a new one.
 */
class CvTableAdapter(
    private val onValueEdited: (index: Int, newValue: UByte) -> Unit
) : ListAdapter<CvRow, CvTableAdapter.ViewHolder>(ByteRowDiffCallback()) {

    companion object {
        /**
         * Uses the view's window token, so it works for whichever field the Done action came from.
         */
        private fun hideKeyboard(v: View) {
            val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    inner class ViewHolder(private val binding: ItemByteRowBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * True while bind sets text, so focus and commit handlers triggered by that work do
         * nothing.
         */
        private var isProgrammaticUpdate = false
        /**
         * Set by the Done action so that the focus loss caused by clearFocus keeps the committed
         * value instead of restoring the old one.
         */
        private var editConfirmed = false

        private fun buildDetailText(row: CvRow): String =
            row.debugInfo?.trimEnd().orEmpty()

        init {
            // Leaving a field without pressing Done throws away the typed text and redraws the row
            // from its current item.
            binding.editDec.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) onFieldFocusLost() }
            binding.editHex.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) onFieldFocusLost() }
            binding.editBin.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) onFieldFocusLost() }

            val doneListener = TextView.OnEditorActionListener { v, actionId, _ ->
                if (actionId != EditorInfo.IME_ACTION_DONE) return@OnEditorActionListener false
                // Must be set before clearFocus below, because clearing focus runs
                // onFieldFocusLost.
                editConfirmed = true
                // Each field is parsed in its own radix, so hex "1F" gives 31 and binary "101"
                // gives 5. Empty or malformed text gives null.
                val newValue: Int? = when (v.id) {
                    binding.editDec.id -> binding.editDec.text.toString().toIntOrNull(10)
                    binding.editHex.id -> binding.editHex.text.toString().toIntOrNull(16)
                    binding.editBin.id -> binding.editBin.text.toString().toIntOrNull(2)
                    else -> null
                }
                commitEdit(newValue)
                v.clearFocus()
                hideKeyboard(v)
                // Returning true consumes the action, so the IME does not also handle Done.
                true
            }
            binding.editDec.setOnEditorActionListener(doneListener)
            binding.editHex.setOnEditorActionListener(doneListener)
            binding.editBin.setOnEditorActionListener(doneListener)
        }

        fun bind(row: CvRow) {
            isProgrammaticUpdate = true
            binding.textDetail.visibility = View.GONE
            editConfirmed = false
            // Shown one-based, so index 0 displays as "1".
            binding.textIndex.text = (row.index + 1).toString()
            applyState(row)
            isProgrammaticUpdate = false
        }

        private fun onFieldFocusLost() {
            if (isProgrammaticUpdate) return
            if (!editConfirmed) {
                val pos = bindingAdapterPosition
                // The holder has no current item, for example while it is being removed, so there
                // is nothing to restore.
                if (pos == RecyclerView.NO_POSITION) return
                val row = getItem(pos)
                applyState(row)
            }
            // Cleared so that a later focus loss without Done reverts again.
            editConfirmed = false
        }

        private fun commitEdit(newValue: Int?) {
            if (isProgrammaticUpdate) return
            val pos = bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return
            val row = getItem(pos)
            // Out-of-range numbers are clamped, so 300 becomes 255 and -5 becomes 0.
            val uVal = newValue?.coerceIn(0, 0xFF)?.toUByte()
            if (uVal != null) {
                // The fields are not rewritten here and keep the typed text, for example "300",
                // until the row is bound again.
                onValueEdited(row.index, uVal)
            } else {
                // Unparseable input puts the row's current value back into the fields.
                applyState(row)
            }
        }

        private fun applyState(row: CvRow) {
            val ctx = binding.root.context
            // For VALID or UNCONFIRMED with a null value, no branch body runs, and the fields keep
            // their earlier text and color.
            when (row.state) {
                ByteRowState.UNKNOWN -> {
                    setFieldsText("", "", "")
                    setFieldsColor(ContextCompat.getColor(ctx, R.color.byte_state_unknown))
                }
                ByteRowState.VALID -> {
                    row.value?.let { v ->
                        setFieldsFromValue(v)
                        setFieldsColor(ContextCompat.getColor(ctx, R.color.byte_state_valid))
                    }
                }
                ByteRowState.UNCONFIRMED -> {
                    row.value?.let { v ->
                        setFieldsFromValue(v)
                        setFieldsColor(ContextCompat.getColor(ctx, R.color.byte_state_unconfirmed))
                    }
                }
            }
        }

        private fun setFieldsFromValue(value: UByte) {
            // For example, 10 shows as "10", "0A" and "00001010".
            val individualBits =
                value.toString(2)
                    .padStart(8, '0')

            setFieldsText(
                value.toString(),
                value.toString(16).uppercase().padStart(2, '0'),
                individualBits
            )
        }

        private fun setFieldsText(dec: String, hex: String, bin: String) {
            binding.editDec.setText(dec)
            binding.editHex.setText(hex)
            binding.editBin.setText(bin)
        }

        private fun setFieldsColor(color: Int) {
            binding.editDec.setTextColor(color)
            binding.editHex.setTextColor(color)
            binding.editBin.setTextColor(color)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view is not attached here, because RecyclerView adds item views to the parent
        // itself.
        val binding = ItemByteRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}
