package copyright

import text.TextStyle
import ui.Container

/**
 * The bar at the bottom that credits the landscape; drawn over the landscape (overlay) or on its
 * own background.
 */
class CopyrightBar : Container() {
    private var textStyle: TextStyle? = null
    private var overlay = false

    init {
        name = "copyrightBar"
    }

    fun setTextStyle(style: TextStyle) { textStyle = style }

    fun setOverlay(value: Boolean) {
        overlay = value
    }

    /**
     * The alpha of the bar's background: clear over the landscape, else solid.
     */
    fun getBackgroundAlpha(): Float = if (overlay) 0f else 1f
}
