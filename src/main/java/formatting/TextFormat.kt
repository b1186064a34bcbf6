package formatting

/**
 * A text's shadow: its offset from the glyphs, its colour and its alpha.
 */
class TextFormat(var offsetX: Float, var offsetY: Float, var color: Int, var alpha: Float)
