/*
 * Small character and number-to-text helpers.
 */
package util

/**
 * Character helpers for text layout and names.
 */
object CharUtils {
    /**
     * Whether a line may break before the character: white space, and ideographic scripts,
     * which break between any two characters.
     */
    @JvmStatic
    fun canBreakBefore(c: Char): Boolean = c.isWhitespace() || Character.isIdeographic(c.code) ||
        Character.UnicodeBlock.of(c) in setOf(Character.UnicodeBlock.HIRAGANA, Character.UnicodeBlock.KATAKANA)

    /**
     * Plain decimal text with no padding: 7 gives "7", whereas formatIndex pads it to "07" but
     * leaves 123 and -5 as they are.
     */
    @JvmStatic
    fun toText(value: Int): String = value.toString()

    /**
     * The index with at least two digits, e.g. "07".
     */
    @JvmStatic
    fun formatIndex(index: Int): String = index.toString().padStart(2, '0')
}
