package x5

/**
 * Sets [colorTransform] to draw in the flat [color] at [alpha].
 */
fun setTint(colorTransform: FloatArray, color: Int, alpha: Float) = ColorTransforms.setColor(colorTransform, color, alpha)
