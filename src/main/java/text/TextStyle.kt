/*
 * A value type for text styles: only the family and size from the constructor take part in equals
 * and hashCode.
 */
package text

/**
 * A font family and a size in pixels; styles with the same family and size are equal, so they
 * share one glyph cache.
 */
data class TextStyle(val fontFamily: String, val size: Int) {
    /**
     * textSize is the size as a Float; getFontSize gives the same value as an Int.
     */
    val textSize: Float get() = size.toFloat()

    /**
     * The style's name in the skin ("small", "huge", ...), if it has one.
     */
    var sizeName: String? = null

    fun setStyleName(name: String) {
        sizeName = name
    }

    private var color = 0xffffff

    /**
     * The colour texts of this style are drawn in (not part of the style's identity).
     */
    fun getColor(): Int = color

    fun setColor(value: Int) {
        color = value
    }

    fun getFontSize(): Int = size
}
