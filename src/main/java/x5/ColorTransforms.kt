/*
 * Builds and combines eight-float colour transforms in place. Most setters overwrite the array
 * given, usually starting from the identity from create() and filling channels from
 * Transform(color).rgb. multiply() chains two transforms into an output that may be either input,
 * and composite() and concat() are that same chaining under other names. fromColor() and
 * multiply(ct, TexCoords) return new arrays and leave their inputs alone.
 */
package x5

import j6.TexCoords
import j6.Transform

/**
 * Colour transforms: arrays of 8 floats, the red, green, blue and alpha multipliers, then the
 * four offsets, all from 0 to 1. A colour c becomes c * multiplier + offset.
 */
object ColorTransforms {
    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * A transform that keeps the colour at the alpha given.
     */
    @JvmStatic
    fun create(alpha: Float): FloatArray = fromAlpha(alpha)

    @JvmStatic
    fun copy(src: FloatArray): FloatArray = src.copyOf()

    @JvmStatic
    fun copy(src: FloatArray, dst: FloatArray): FloatArray {
        // Copies only the first 8 floats, so dst needs at least 8.
        src.copyInto(dst, 0, 0, 8)
        return dst
    }

    /**
     * Writes into out the transform that applies a, then b; out may be a or b. All three must be
     * given.
     */
    @JvmStatic
    fun multiply(a: FloatArray?, b: FloatArray?, out: FloatArray?): FloatArray {
        requireNotNull(a)
        requireNotNull(b)
        requireNotNull(out)
        for (i in 0..3) {
            // The offset is computed before out[i] is written, since out may be a or b. Example: a
            // with multiplier 0.5 and offset 0.2, then b with 0.5 and 0.1, gives c * 0.25 + 0.2.
            val offset = a[i + 4] * b[i] + b[i + 4]
            out[i] = a[i] * b[i]
            out[i + 4] = offset
        }
        return out
    }

    @JvmStatic
    fun multiply(a: FloatArray, b: FloatArray): FloatArray = multiply(a, b, a)

    @JvmStatic
    fun concat(a: FloatArray, b: FloatArray, out: FloatArray): FloatArray = multiply(a, b, out)

    @JvmStatic
    fun concat(a: FloatArray, b: FloatArray): FloatArray = multiply(a, b, a)

    /**
     * The transform of an object under its parent's composite transform.
     */
    @JvmStatic
    fun composite(ct: FloatArray, parent: FloatArray, out: FloatArray?): FloatArray = multiply(ct, parent, out ?: create())

    /**
     * Lights the colour: the RGB multipliers become the light colour's channels.
     */
    @JvmStatic
    fun light(ct: FloatArray, color: Int) {
        Transform(color).rgb.copyInto(ct)
    }

    /**
     * A flat colour: the multipliers are 0 and the offsets give the colour; alpha is multiplied.
     * A colour of 4 floats takes the red, green, blue and alpha.
     */
    @JvmStatic
    @JvmOverloads
    fun setColor(ct: FloatArray, color: Int, alpha: Float = 1f) {
        val rgb = Transform(color).rgb
        // A 4-float array is treated as a plain colour: the channels, then the alpha.
        if (ct.size == 4) {
            rgb.copyInto(ct)
            ct[3] = alpha
            return
        }
        for (i in 0..2) {
            ct[i] = 0f
            ct[i + 4] = rgb[i]
        }
        ct[3] = alpha
        // The alpha offset is cleared, so only the multiplier sets alpha.
        ct[7] = 0f
    }

    @JvmStatic
    fun fill(ct: FloatArray, color: Int) = setColor(ct, color)

    /**
     * A tint: the RGB multipliers are the colour's channels, with no offsets.
     */
    @JvmStatic
    fun setTint(ct: FloatArray, color: Int) {
        // Resets to the identity first, so earlier offsets and alpha do not carry over.
        create().copyInto(ct)
        light(ct, color)
    }

    @JvmStatic
    fun fromAlpha(alpha: Float): FloatArray = create().also { it[3] = alpha }

    @JvmStatic
    fun alphaTransform(alpha: Float): FloatArray = fromAlpha(alpha)

    /**
     * Multiplies by the colour and adds the colour [add] (0xAARRGGBB) weighted by its alpha.
     */
    @JvmStatic
    fun tint(ct: FloatArray, color: Int, add: Int) {
        light(ct, color)
        val rgb = Transform(add).rgb
        // ushr keeps the alpha byte positive for colours whose top bit is set: 0x80FF0000 gives
        // 128 / 255, about 0.5.
        val weight = (add ushr 24) / 255f
        for (i in 0..2) ct[i + 4] = rgb[i] * weight
        ct[3] = 1f
        ct[7] = 0f
    }

    /**
     * [tint], with the alpha multiplier set.
     */
    @JvmStatic
    fun tintWithAlpha(ct: FloatArray, color: Int, add: Int, alpha: Float) {
        tint(ct, color, add)
        ct[3] = alpha
    }

    /**
     * Multiplies by the brightness colour, tinted by the amount (0 to 1) of the colour; a colour
     * of 0 leaves the brightness alone.
     */
    @JvmStatic
    fun applyTint(ct: FloatArray, brightness: Int, color: Int, amount: Float) {
        setTint(ct, brightness)
        if (color == 0) return
        val rgb = Transform(color).rgb
        // Each channel is scaled by 1 - amount + amount * channel. Amount 0 leaves it, amount 1
        // multiplies by the channel, and amount 0.5 with a channel of 0.2 gives 0.6.
        for (i in 0..2) ct[i] *= 1f - amount + amount * rgb[i]
    }

    /**
     * Multiplies by the colour and adds the colour [add] (0xRRGGBB).
     */
    @JvmStatic
    fun applyColor(ct: FloatArray, color: Int, add: Int) {
        setTint(ct, color)
        val rgb = Transform(add).rgb
        for (i in 0..2) ct[i + 4] = rgb[i]
    }

    /**
     * Multiplies by the mix of the two colours, t of the first and the rest of the second.
     */
    @JvmStatic
    fun mixColors(ct: FloatArray, first: Int, second: Int, t: Float) {
        val a = Transform(first).rgb
        val b = Transform(second).rgb
        create().copyInto(ct)
        // t = 1 gives the first colour's channels and t = 0 the second's; alpha and offsets stay
        // at the identity.
        for (i in 0..2) ct[i] = a[i] * t + b[i] * (1 - t)
    }

    /**
     * The transforms of a tint: the amount (0 to 1) of the colour over the colour beneath.
     */
    object ColorTransformsHelper {
        @JvmStatic
        fun tint(ct: FloatArray, color: Int, amount: Float) {
            val rgb = Transform(color).rgb
            for (i in 0..2) {
                ct[i] = 1f - amount
                // Blends linearly: amount 0.3 turns a channel c into c * 0.7 plus 0.3 of the
                // colour's channel.
                ct[i + 4] = rgb[i] * amount
            }
            ct[3] = 1f
            ct[7] = 0f
        }

        @JvmStatic
        fun copy(src: FloatArray, dst: FloatArray): FloatArray = ColorTransforms.copy(src, dst)
    }

    /**
     * A new transform whose multipliers are the colour's r, g, b and a.
     */
    @JvmStatic
    fun fromColor(color: TexCoords): FloatArray = multiply(create(), color)

    /**
     * A new transform: the one given with its multipliers times the colour's r, g, b and a.
     */
    @JvmStatic
    fun multiply(ct: FloatArray, color: TexCoords): FloatArray = ct.copyOf().also {
        it[0] *= color.r
        it[1] *= color.g
        it[2] *= color.b
        it[3] *= color.a
    }
}

/**
 * A transform that keeps the colour at the alpha given.
 */
fun createColorTransform(alpha: Float): FloatArray = ColorTransforms.create(alpha)
