// Replacement for the colour-picker library (not served here): a grid of colour swatches, one of them selected.
package com.flask.colorpicker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.GridLayout

class ColorPickerView(context: Context) : GridLayout(context) {

    enum class WHEEL_TYPE { FLOWER, CIRCLE }

    var selectedColor: Int = Color.WHITE
        private set
    var allColors: Array<Int> = emptyArray()
        private set
    private val swatches = mutableListOf<View>()

    // Shows the initial colour followed by `density` hues around the wheel; the initial one is selected.
    fun setColors(initialColor: Int, density: Int, wheelType: WHEEL_TYPE) {
        val saturation = if (wheelType == WHEEL_TYPE.FLOWER) 0.7f else 1f
        val hues = (0 until density.coerceAtLeast(1)).map { i ->
            Color.HSVToColor(floatArrayOf(i * 360f / density.coerceAtLeast(1), saturation, 1f))
        }
        allColors = (listOf(initialColor) + hues).toTypedArray()
        removeAllViews()
        swatches.clear()
        columnCount = allColors.size.coerceAtMost(6)
        val size = dp(40)
        val pad = dp(16)
        setPadding(pad, pad, pad, pad)
        allColors.forEach { color ->
            val swatch = View(context)
            swatch.layoutParams = GridLayout.LayoutParams().apply {
                width = size
                height = size
                setMargins(dp(4), dp(4), dp(4), dp(4))
            }
            swatch.contentDescription = String.format("#%08X", color)
            swatch.setOnClickListener { select(swatches.indexOf(it)) }
            swatches.add(swatch)
            addView(swatch)
        }
        select(0)
    }

    // Marks the chosen swatch with a thick dark border.
    fun select(index: Int) {
        selectedColor = allColors[index]
        swatches.forEachIndexed { i, swatch ->
            swatch.background = GradientDrawable().apply {
                setColor(allColors[i])
                if (i == index) setStroke(dp(3), Color.BLACK) else setStroke(dp(1), Color.LTGRAY)
            }
            swatch.isSelected = i == index
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
