/*
 * Set text and width, call fit, then read getTextSize; fit measures the text with a fresh Paint at
 * each size it tries.
 */
package textfit

import android.content.res.Resources
import android.graphics.Paint

/**
 * Finds the largest text size (dp, from [MAX_SIZE] down to [MIN_SIZE]) at which [text] fits in
 * [width] pixels.
 */
class TextAutoSizer {
    @JvmField var text = ""
    @JvmField var width = 0
    private var textSize = MAX_SIZE

    fun fit() {
        // Sizes are in dp; density converts them to pixels for measuring.
        val density = Resources.getSystem().displayMetrics.density
        val paint = Paint()
        textSize = MAX_SIZE
        // Steps down by 1 dp and stops at MIN_SIZE even if the text is still too wide.
        while (textSize > MIN_SIZE) {
            paint.textSize = textSize * density
            if (paint.measureText(text) <= width) break
            textSize--
        }
    }

    fun getTextSize(): Float = textSize

    companion object {
        const val MAX_SIZE = 40f
        const val MIN_SIZE = 8f
    }
}
