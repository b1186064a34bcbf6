package color

/**
 * A colour (0xRRGGBB) with an alpha from 0 to 1.
 */
class ColorAlpha(@JvmField var color: Int = 0, @JvmField var alpha: Float = 0f)

/**
 * A colour (0xRRGGBB) with its intensity, from 0 to 1.
 */
class ColorSample(@JvmField var color: Int = 0, @JvmField var intensity: Float = 0f)
