/*
 * Caches the zenith, horizon and light colours, which update recomputes from the sun's elevation
 * and the cloud cover; every other query reads these caches or reads the moment model live. Sun
 * and moon values are derived from the astro state on each call. Positions map local time across
 * the width and elevation up the height. update and setSize each dispatch one SkyModelDelta, so
 * listeners learn what changed.
 */
package skymodel

import c7.TimeUtils
import color.ColorAlpha
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.location.moment.MomentAstro
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.MomentWeather

/**
 * The sky of a landscape's moment: its colours from the zenith to the horizon, the light it casts,
 * the haze, and where the sun and the moon are and how they look. Everything follows the sun's
 * elevation, and clouds grey it; the context updates it before telling the parts of a change, and
 * [onChange] then dispatches a [SkyModelDelta].
 */
class SkyModel(val landscapeContext: LandscapeContext) {
    /**
     * Carries DataEvents whose data is a SkyModelDelta; skyChanged is the same dispatcher.
     */
    val onChange = EventDispatcher()

    val skyChanged: EventDispatcher get() = onChange

    /**
     * Throws IllegalStateException when the context has no moment model, and so does every member
     * built on it.
     */
    val momentModel: MomentModel get() = checkNotNull(landscapeContext.momentModel)

    val sunMoonState: MomentAstro.SunMoonState get() = momentModel.astro.sunMoonState

    /**
     * The size of the sky on screen; the horizon is at its bottom.
     */
    var width = 0f
        private set
    var height = 0f
        private set

    /**
     * The JVM getter is renamed to leave room for the explicit getScale() below.
     */
    @get:JvmName("scaleProperty")
    var scale = 1f

    fun getScale(): Float = scale

    /**
     * How overcast the sky is, from 0 (clear) to 1.
     */
    var overcast = 0f
        private set

    /**
     * zenithColor and horizonColor stay 0 until update first runs.
     */
    private var zenithColor = 0
    private var horizonColor = 0
    private var lightColor = 0xffffff

    /**
     * The light the sky casts on the ground.
     */
    inner class Light {
        fun getColor(): Int = lightColor
    }

    /**
     * The air's colour by altitude (degrees).
     */
    inner class Haze {
        fun getColor(altitude: Float): Int = getSkyColorAt(altitudeToY(altitude))
    }

    val light = Light()

    val haze = Haze()

    /**
     * The air by altitude (degrees): the horizon's colour, with the haze's density (more under
     * overcast) as alpha, 0xAARRGGBB.
     */
    inner class Air {
        fun getColorAt(altitude: Float): Int {
            // Density falls linearly to 0 at the zenith: overcast 0.6 at altitude 45 gives 0.3,
            // which becomes alpha 76.
            val density = (overcast * (1f - altitude.coerceIn(0f, 90f) / 90f)).coerceIn(0f, 1f)
            // The density goes into the top byte, and the lower 24 bits keep the horizon colour.
            return ((density * 255).toInt() shl 24) or (horizonColor and 0xffffff)
        }
    }

    val air = Air()

    /**
     * The haze by screen y: the horizon's colour, thicker down to the horizon and under
     * overcast.
     */
    inner class Atmosphere {
        fun getHazeAt(y: Float, out: ColorAlpha): ColorAlpha {
            out.color = horizonColor
            // Example: half way down with overcast 0.6, the alpha is 0.5 × (0.3 + 0.3) = 0.3; with
            // no height, the full weight applies.
            out.alpha = (if (height > 0f) (y / height).coerceIn(0f, 1f) else 1f) * (0.3f + 0.5f * overcast)
            return out
        }
    }

    private val atmosphere = Atmosphere()

    fun getAtmosphere(): Atmosphere = atmosphere

    fun getWeather(): MomentWeather = momentModel.weather

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        val delta = SkyModelDelta()
        delta.resize = true
        // A resize dispatches at once with only the resize flag set, and the cached colours are
        // not recomputed.
        onChange.dispatch(DataEvent(Event.defaultType, delta))
    }

    /**
     * Recomputes the sky for the context's change, then dispatches its own.
     */
    fun update(contextDelta: LandscapeContextDelta) {
        val clouds = momentModel.weather.sky.clouds.value
        // Precipitation forces full overcast whatever the clouds are, and unknown cloud values
        // count as clear.
        overcast = when {
            momentModel.weather.sky.precipitation.isPrecipitation() || clouds == "overcast" -> 1f
            clouds == "mostlyCloudy" -> 0.6f
            clouds == "partlyCloudy" -> 0.3f
            else -> 0f
        }
        val e = getSunElevation()
        // The grey used for cloudy skies: elevation 2 gives 0.15 + 0.45 × 0.5 = 0.375.
        val grey = SkyColors.brightnessOf(0.15f + 0.45f * ((e + 6f) / 16f).coerceIn(0f, 1f))
        // Overcast 1 moves the zenith and horizon colours 80% toward the grey, but moves the light
        // only 40% toward a fixed grey.
        zenithColor = SkyColors.mix(SkyColors.at(ELEVATIONS, ZENITH, e), grey, overcast * 0.8f)
        horizonColor = SkyColors.mix(SkyColors.at(ELEVATIONS, HORIZON, e), grey, overcast * 0.8f)
        lightColor = SkyColors.mix(SkyColors.at(ELEVATIONS, LIGHT, e), SkyColors.brightnessOf(0.75f), overcast * 0.4f)
        val delta = SkyModelDelta()
        delta.all = contextDelta.all
        // A full change counts as a light change too, so listeners that check only light still
        // react.
        delta.light = contextDelta.light || contextDelta.all
        delta.landscapeDelta = contextDelta
        if (contextDelta.astroChanged) delta.astro = contextDelta.momentModelDelta
        // Weather deltas built here always mark sky and never mark appearance.
        if (contextDelta.weather || contextDelta.all) {
            delta.weather = SkyModelDelta.Weather().also { it.all = contextDelta.all; it.sky = true }
        }
        onChange.dispatch(DataEvent(Event.defaultType, delta))
    }

    fun getSunElevation(): Float = sunMoonState.sun.elevation.toFloat()

    /**
     * The sun shows from just below the horizon (refraction lifts it) through thin clouds.
     */
    fun isSunVisible(): Boolean = getSunAlpha() > 0f

    /**
     * 0 below the horizon, 1 a degree above it; overcast hides it.
     */
    fun getSunAlpha(): Float = ((getSunElevation() + 1f) / 2f).coerceIn(0f, 1f) * (1f - overcast)

    /**
     * Red at the horizon, yellow-white high up.
     */
    fun getSunColor(): Int = SkyColors.at(floatArrayOf(0f, 10f, 30f), intArrayOf(0xff5a28, 0xffc060, 0xfffff0), getSunElevation())

    fun getSunSize(): Float = 66f * scale

    /**
     * How bright the sun's disc is: as visible as it is, from 0 to 1.
     */
    fun getSunBrightness(): Float = getSunAlpha()

    fun getMoonAltitude(): Float = sunMoonState.moonElevation.toFloat()

    /**
     * Below the horizon, near the new moon, behind overcast, or lost in daylight.
     */
    fun isMoonHidden(): Boolean {
        val phase = sunMoonState.moonPhase
        // The moon is also hidden within 0.03 of either end of the phase cycle, under full
        // overcast, or once the sun is above 10 degrees.
        return getMoonAltitude() < 0f || phase < 0.03 || phase > 0.97 || overcast >= 1f || getSunElevation() > 10f
    }

    fun getMoonColor(): Int = SkyColors.mix(0xfff6d8, 0xdde6f0, ((getSunElevation() + 6f) / 12f).coerceIn(0f, 1f))

    fun getMoonSize(): Float = 64f * scale

    /**
     * The screen y of an altitude in degrees: the horizon at the bottom, the zenith at the top.
     */
    fun altitudeToY(altitude: Float): Float = height * (1f - altitude.coerceIn(0f, 90f) / 90f)

    /**
     * The sun crosses the sky from the left at 6 o'clock, local time, to the right at 18.
     */
    fun getSunPosition(p: Point2): Point2 {
        // The sun has no lag, so its position follows local time alone.
        p.x = width * dayArc(0.0)
        p.y = altitudeToY(getSunElevation())
        return p
    }

    fun getSunSkyPosition(p: Point2): Point2 = getSunPosition(p)

    /**
     * The moon is behind the sun by its phase.
     */
    fun getMoonPosition(p: Point2): Point2 {
        // The phase, a fraction of a cycle, is treated as days of lag: phase 0.5 puts the moon 12
        // hours behind.
        p.x = width * dayArc(sunMoonState.moonPhase)
        p.y = altitudeToY(getMoonAltitude())
        return p
    }

    private fun dayArc(lagDays: Double): Float {
        val hours = (TimeUtils.getHours(momentModel.moment.getLocalTimeMs()) - lagDays * 24).mod(24.0)
        // Hour 12 gives 0.5, the middle of the width; hour 6 gives 0 and hour 18 gives 1. Night
        // hours fall outside 0..1 and so lie off the sky's width: hour 0 gives -0.5.
        return ((hours - 6) / 12).toFloat()
    }

    /**
     * The sky's colour at the screen y: the zenith colour at the top, the horizon's at the bottom.
     */
    fun getSkyColorAt(y: Float): Int = SkyColors.mix(zenithColor, horizonColor, if (height > 0f) y / height else 1f)

    /**
     * Fills the colour transform of a thing at the distance (metres): the sky's light, less of it
     * the more haze lies between, and the haze's colour in its place. "snow" keeps a little more
     * light, and "light" (a lamp) is not darkened, only hazed.
     */
    fun computeLight(ct: FloatArray, distance: Float, material: String) {
        // The haze weight k: at 4000 m under a clear sky it is 4000 / 8000 × 0.4 = 0.2. Negative
        // distances count as 0, and k stays below 0.8.
        val k = distance.coerceAtLeast(0f) / (distance.coerceAtLeast(0f) + HAZE_DISTANCE) * (0.4f + 0.4f * overcast)
        val color = when (material) {
            "light" -> 0xffffff
            "snow" -> SkyColors.mix(lightColor, 0xffffff, 0.2f)
            else -> lightColor
        }
        // Entries 0 to 2 get the light's red, green and blue scaled by 1 - k, and entries 4 to 6
        // get the horizon's channels scaled by k.
        for (i in 0..2) {
            val shift = 16 - i * 8
            ct[i] = (color shr shift and 0xff) / 255f * (1f - k)
            ct[i + 4] = (horizonColor shr shift and 0xff) / 255f * k
        }
        ct[3] = 1f
        ct[7] = 0f
    }

    companion object {
        /**
         * Where half of a thing's light is haze, in metres, under a clear sky.
         */
        const val HAZE_DISTANCE = 4000f

        /**
         * How much of the haze's colour the sun's light takes: up to a half.
         */
        @JvmStatic
        fun toHazeAlpha(alpha: Float): Float = alpha.coerceIn(0f, 1f) * 0.5f

        /**
         * Key elevations for the three gradients below. Each colour array has one entry per key,
         * and elevations outside -18..20 keep the end colours.
         */
        private val ELEVATIONS = floatArrayOf(-18f, -6f, 0f, 6f, 20f)
        private val ZENITH = intArrayOf(0x060a18, 0x142a52, 0x3a5f9a, 0x3f7fcf, 0x2f6fd6)
        private val HORIZON = intArrayOf(0x0c1426, 0x3b3f66, 0xf09a5a, 0xe8c89a, 0xa8d0f2)
        private val LIGHT = intArrayOf(0x1e2438, 0x4a5070, 0xd89a70, 0xf4e4d0, 0xffffff)
    }
}
