/*
 * Builds a vertical table of accessory controls: a header row, rowCount minus 2 control rows and
 * an empty last row, all with equal height. Each control row has a checkable state button, then a
 * decrement button, an address field and an increment button. User actions leave the view only
 * through two callbacks, both given the zero-based index row minus 1. onBtnChangeStateClick
 * carries the state request, and onPropChange carries either a new address or a new label.
 * editTexts and stateButtons are filled in row order, so setEditText and getEditText reach control
 * row i+1 through index i. The init block builds the table with rowCount's initial value of 8.
 */
package com.lorvenor.dcc.controller

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ButtonTableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs) {

    /**
     * Counts the header and the empty last row, so the default of 8 gives six control rows with
     * indices 0 to 5.
     */
    var rowCount = 8
    /**
     * Called with the zero-based row index and the negation of isChecked as read inside the click
     * listener.
     */
    var onBtnChangeStateClick: (Int, Boolean) -> Unit = { _, _ -> }
    /**
     * Called with the row index plus either an address with a null label, or a null address with a
     * new label; the address is null when the field does not parse as a number.
     */
    var onPropChange: (Int, Int?, String?) -> Unit = { _, _, _ -> }

    /**
     * Holds one entry per control row in row order, so index 0 is row 1.
     */
    private val editTexts = mutableListOf<EditText>()
    private val stateButtons = mutableListOf<MaterialButton>()

    init {
        orientation = VERTICAL
        layoutParams = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        buildTable()
    }

    /**
     * Each call appends rowCount rows; it removes no existing children and clears neither list.
     */
    fun buildTable() {
        repeat(rowCount) { row ->
            // Create a new row LinearLayout for each iteration
            val tableRow = LinearLayout(context).apply {
                // A height of 0 with weight 1 gives every row an equal share of the height,
                // including the header and the empty last row.
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0,      // height: 0 with weight
                    1f      // weight = 1
                )
                orientation = HORIZONTAL
            }

            // First row: header, last row: empty
            if (row == 0 || row == rowCount - 1) {
                if (row == 0) {
                    tableRow.apply {
                        addView(Space(context).apply {
                            // A weight of 4 equals the state button (3) plus the spacer (1) in the
                            // rows below. The label's weight of 3 then spans the decrement, field
                            // and increment buttons, out of 7 in each row.
                            layoutParams = TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 4f)
                        })
                        addView(TextView(context).apply {
                            text = context.getString(R.string.address_short_label)
                            textSize = 24f
                            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                            layoutParams =
                                LayoutParams(0, LayoutParams.MATCH_PARENT, 3f)
                        })
                    }
                }
            } else {
                // Buttons 1-(rowCount-2)
                val button = MaterialButton(context).apply {
                    isCheckable = true
                    layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 3f)  // weight = 3
                }

                when {
                    // Rows 1 to 4 are switch buttons. Later rows are light buttons numbered from 1
                    // again; with 8 rows, rows 5 and 6 are labelled 1 and 2.
                    row <= 4 -> {
                        // Switch accessories: icon follows the checked state
                        button.icon = ContextCompat.getDrawable(context, R.drawable.ic_switch_normal_dir)
                        // A null tint lets the drawable keep its own colours.
                        button.iconTint = null
                        button.setTextColor(
                            ContextCompat.getColorStateList(context, R.color.button_text_color)!!
                                .defaultColor
                        )
                        button.text = context.getString(R.string.accessory_btn_label, row)
                        button.setOnClickListener {
                            // Shows the diverging icon while the button is checked and the normal
                            // icon otherwise.
                            button.icon = ContextCompat.getDrawable(
                                context,
                                if (button.isChecked) R.drawable.ic_switch_diverging_dir else R.drawable.ic_switch_normal_dir
                            )
                            button.iconTint = null
                            onBtnChangeStateClick(row - 1, !button.isChecked)
                        }
                        button.backgroundTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColorStateList(
                                    context,
                                    R.color.function_btn
                                )!!.defaultColor
                            )
                    }

                    else -> {
                        // Light accessories
                        button.icon = ContextCompat.getDrawable(context, R.drawable.ic_lightbulb)
                        button.text = context.getString(R.string.accessory_btn_label, row - 4)
                        button.isCheckable = true
                        button.iconTint =
                            ContextCompat.getColorStateList(context, R.color.button_text_color)
                        button.setTextColor(
                            ContextCompat.getColorStateList(
                                context,
                                R.color.button_text_color
                            )
                        )
                        button.setOnClickListener {
                            onBtnChangeStateClick(row - 1, !button.isChecked)
                        }
                        button.backgroundTintList =
                            ContextCompat.getColorStateList(context, R.color.function_btn)
                    }
                }

                // A long press opens a dialog filled with the current label; OK stores the text
                // and reports it with a null address.
                button.setOnLongClickListener {
                    EditText(context).apply {
                        setText(button.text)
                        gravity = Gravity.CENTER
                    }.let { editText ->
                        MaterialAlertDialogBuilder(context as? Activity ?: context)
                            .setTitle("Edit text")
                            .setView(editText)
                            .setPositiveButton("OK") { _, _ ->
                                button.text = editText.text.toString()
                                onPropChange(row - 1, null, button.text.toString())
                            }
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                    // Returning true consumes the long press, so no click follows it.
                    true
                }

                stateButtons.add(button)

                // Space between button and the address controls
                val space = Space(context).apply {
                    layoutParams = TableRow.LayoutParams(
                        0,
                        LayoutParams.MATCH_PARENT,
                        1f              // weight
                    )
                }

                // EditText (weight = 1)
                val editText = EditText(context).apply {
                    layoutParams = TableRow.LayoutParams(
                        0,      // width: 0 with weight
                        LayoutParams.MATCH_PARENT,
                        1f               // weight = 1
                    )
                    // Tags the field with its table row, so the tag is one higher than its list
                    // index.
                    tag = row
                    setText("$row")
                    typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    inputType = InputType.TYPE_CLASS_NUMBER
                    // The filters array assigned further down replaces this one, so only the range
                    // filter is active afterwards.
                    filters = arrayOf(InputFilter.LengthFilter(3))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)

                    // Rebuilds the text the edit would produce. Returning null keeps the edit, and
                    // returning "" drops the new characters but still removes the replaced range.
                    // For example, "204" plus "8" gives "2048" and is kept, while "204" plus "9"
                    // gives "2049" and is dropped. A deletion always goes through, so the field
                    // can become empty.
                    filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                        // Get entire resultant text (old text + new input)
                        val result = dest.toString()
                            .substring(0, dstart) +
                                source.toString().substring(start, end) +
                                dest.toString().substring(dend)

                        // Check if it's a valid integer and <= 2048
                        val value = result.toIntOrNull()
                        if (value != null && value <= 2048) {
                            null // Accept input
                        } else {
                            "" // Reject input
                        }
                    })


                    // When the field loses focus, its value is reported; an empty field is
                    // reported as null.
                    setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus)  onPropChange(row - 1, text.toString().toIntOrNull(), null)
                    }

                    // When the Done key is pressed, the value is reported, focus is cleared and
                    // the keyboard is hidden. Clearing focus can also trigger the focus listener
                    // above, so the same value may be reported twice.
                    setOnEditorActionListener { v, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onPropChange(row - 1, text.toString().toIntOrNull(), null)
                            v.clearFocus()
                            val imm =
                                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(v.windowToken, 0)
                            true
                        } else false
                    }
                }
                editTexts.add(editText)

                val addrDecButton = MaterialButton(context).apply {
                    layoutParams = TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    text = "—"
                    backgroundTintList =
                        ContextCompat.getColorStateList(context, R.color.direction_btn)
                    setTextColor(ContextCompat.getColorStateList(context, R.color.button_text_color))
                    // Sizes the text to 30% of the button height in dp, applied as sp; a 60 dp
                    // button gets 18 sp text.
                    addOnLayoutChangeListener { v, _, top, _, bottom, _, _, _, _ ->
                        val btn = v as MaterialButton
                        val heightPx = bottom - top
                        val heightDp = heightPx / context.resources.displayMetrics.density
                        // Set text size ~30% of button height
                        btn.textSize = heightDp * 0.30f
                    }
                    setOnClickListener {
                        // Values of 1 or less stay unchanged, and text that is not a number is
                        // reset to 1. The result is then reported either way.
                        val current = editText.text.toString().toIntOrNull()
                        if (current != null) {
                            if (current > 1) {
                                editText.setText((current - 1).toString())
                            }
                        } else {
                            editText.setText("1") // default to 1 if invalid input
                        }
                        onPropChange(row - 1, editText.text.toString().toIntOrNull(), null)
                    }
                }

                val addrIncButton = MaterialButton(context).apply {
                    layoutParams = TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    text = "+"
                    backgroundTintList =
                        ContextCompat.getColorStateList(context, R.color.direction_btn)
                    setTextColor(ContextCompat.getColorStateList(context, R.color.button_text_color))
                    addOnLayoutChangeListener { v, _, top, _, bottom, _, _, _, _ ->
                        val btn = v as MaterialButton
                        val heightPx = bottom - top
                        val heightDp = heightPx / context.resources.displayMetrics.density
                        // Set text size ~30% of button height
                        btn.textSize = heightDp * 0.30f
                    }
                    setOnClickListener {
                        val current = editText.text.toString().toIntOrNull()
                        if (current != null) {
                            // The ceiling of 2048 matches the field's input filter, so a press at
                            // 2048 only reports the value again.
                            if (current < 2048) {
                                editText.setText((current + 1).toString())
                            }
                        } else {
                            editText.setText("1") // default to 1 if invalid input
                        }
                        onPropChange(row - 1, editText.text.toString().toIntOrNull(), null)
                    }
                }

                // The order in which views are added sets the row layout, with weights 3, 1, 1, 1
                // and 1.
                tableRow.addView(button)
                tableRow.addView(space)
                tableRow.addView(addrDecButton)
                tableRow.addView(editText)
                tableRow.addView(addrIncButton)

            }
            addView(tableRow)
        }
    }

    /**
     * Fills row index+1 from an AccessoryState, and ignores an index with no row. When state is
     * false, performClick runs the same listener as a tap. It therefore also calls
     * onBtnChangeStateClick, and on switch rows it updates the icon.
     */
    fun setEditText(index: Int, accessory: UsbService.AccessoryState) {
        editTexts.getOrNull(index)?.setText(accessory.address.toString())
        stateButtons.getOrNull(index)?.let {
            // If the name is null, the label falls back to the one-based row number, for example
            // "3" for index 2.
            it.text = accessory.name ?: (index + 1).toString()
            if (!accessory.state) {
                it.performClick()
            }
        }
    }

    /**
     * Returns an empty string when the index has no field.
     */
    fun getEditText(index: Int): String = editTexts.getOrNull(index)?.text?.toString() ?: ""

    /**
     * Scales by screen density and truncates, so 10 at density 2.75 gives 27.
     */
    fun Int.dpToPx(): Int = (this * context.resources.displayMetrics.density).toInt()

}
