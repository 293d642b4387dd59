// Replacement for the colour-picker library (not served here): builds a plain AlertDialog holding a ColorPickerView.
package com.flask.colorpicker.builder

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import com.flask.colorpicker.ColorPickerView

class ColorPickerDialogBuilder private constructor(private val context: Context, private val theme: Int) {

    private var title: String? = null
    private var initialColor = Color.WHITE
    private var wheelType = ColorPickerView.WHEEL_TYPE.FLOWER
    private var density = 8
    private var positiveText: CharSequence? = null
    private var positiveListener: ColorPickerClickListener? = null
    private var negativeText: CharSequence? = null
    private var negativeListener: DialogInterface.OnClickListener? = null

    fun setTitle(title: String): ColorPickerDialogBuilder = apply { this.title = title }

    fun initialColor(color: Int): ColorPickerDialogBuilder = apply { initialColor = color }

    fun wheelType(type: ColorPickerView.WHEEL_TYPE): ColorPickerDialogBuilder = apply { wheelType = type }

    fun density(density: Int): ColorPickerDialogBuilder = apply { this.density = density }

    fun setPositiveButton(text: CharSequence, listener: ColorPickerClickListener): ColorPickerDialogBuilder = apply {
        positiveText = text
        positiveListener = listener
    }

    fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener): ColorPickerDialogBuilder = apply {
        negativeText = text
        negativeListener = listener
    }

    fun build(): AlertDialog {
        val builder = AlertDialog.Builder(context, theme)
        val picker = ColorPickerView(builder.context)
        picker.setColors(initialColor, density, wheelType)
        builder.setView(picker)
        title?.let { builder.setTitle(it) }
        positiveListener?.let { listener ->
            builder.setPositiveButton(positiveText) { d, _ -> listener.onClick(d, picker.selectedColor, picker.allColors) }
        }
        negativeListener?.let { builder.setNegativeButton(negativeText, it) }
        return builder.create()
    }

    companion object {
        fun with(context: Context, theme: Int): ColorPickerDialogBuilder = ColorPickerDialogBuilder(context, theme)
    }
}
