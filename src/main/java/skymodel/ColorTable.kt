/*
 * Example: altitude -1 gives 0.15 + 0.85 × 0.5 = 0.575, which is returned as that grey.
 */
package skymodel

/**
 * The brightness (a grey, 0xRRGGBB) of lit things by the sun's altitude in degrees: dark below
 * -12, full above 10.
 */
class ColorTable {
    fun valueAt(altitude: Float): Any = SkyColors.brightnessOf(0.15f + 0.85f * ((altitude + 12f) / 22f).coerceIn(0f, 1f))
}
