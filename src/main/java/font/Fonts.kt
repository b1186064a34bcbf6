package font

import text.FontManager

/**
 * The program's fonts.
 */
object Fonts {
    /**
     * The family of the default text font.
     */
    fun getDefault(): String = FontManager.defaultFont()
}
