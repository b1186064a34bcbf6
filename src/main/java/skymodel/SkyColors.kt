/*
 * Packs, blends and samples 0xRRGGBB colours one channel at a time; the sky model builds its
 * zenith, horizon and light colours from these functions.
 */
package skymodel

/**
 * Colour arithmetic of the sky (colours are 0xRRGGBB).
 */
object SkyColors {
    /**
     * The grey of the brightness, from 0 (black) to 1 (white).
     */
    @JvmStatic
    fun brightnessOf(intensity: Float): Int {
        // An intensity of 0.5 gives 127, so the grey is 0x7f7f7f; input outside 0..1 is clamped.
        val c = (intensity.coerceIn(0f, 1f) * 255).toInt()
        return c shl 16 or (c shl 8) or c
    }

    /**
     * a when t is 0, b when t is 1; e.g. black and white at 0.5 give 0x7f7f7f.
     */
    @JvmStatic
    fun mix(a: Int, b: Int, t: Float): Int {
        val k = t.coerceIn(0f, 1f)
        var result = 0
        // Each channel is blended on its own and truncated toward zero.
        for (shift in intArrayOf(16, 8, 0)) {
            val ca = a shr shift and 0xff
            val cb = b shr shift and 0xff
            result = result or ((ca + (cb - ca) * k).toInt() shl shift)
        }
        return result
    }

    /**
     * The colour at x on a gradient of colours at ascending keys, held beyond the ends.
     */
    @JvmStatic
    fun at(keys: FloatArray, colors: IntArray, x: Float): Int {
        if (x <= keys[0]) return colors[0]
        for (i in 1 until keys.size) {
            // Example: with keys 0 and 10, x 5 mixes the two colours at t 0.5.
            if (x <= keys[i]) return mix(colors[i - 1], colors[i], (x - keys[i - 1]) / (keys[i] - keys[i - 1]))
        }
        return colors.last()
    }
}
