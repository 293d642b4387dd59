// Replacement for the colour-picker library (not served here): the positive-button callback with the chosen colour.
package com.flask.colorpicker.builder

import android.content.DialogInterface

fun interface ColorPickerClickListener {
    fun onClick(d: DialogInterface, lastSelectedColor: Int, allColors: Array<Int>?)
}
