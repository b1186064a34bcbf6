/*
 * Sky part that places, scales, tints and fades the moon. Model deltas that are full or carry
 * astro data invalidate it, and doValidate then runs updateMoon. The Moon is created lazily on the
 * first getMoon call and added as a child when the part is enabled. One fade level, taken from the
 * sky brightness at the moon's altitude, both hides the moon and sets the alpha of the body's
 * colour transform.
 */
package moon

import color.ColorAlpha
import x5.ColorTransforms
import color.ColorUtil
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.Point2
import sky.ClassicSky
import sky.SkyPart
import skymodel.SkyModelDelta
import kotlin.math.PI
import kotlin.math.abs

class MoonBox(sky: ClassicSky) : SkyPart(sky) {
    private var fadeLevel = 0f
    private val moonLazy = lazy {
        val atlas = (this.sky as ClassicSky).getAtlas()
        Moon(atlas)
    }
    private val tmpVector = ColorAlpha()
    private val tmpPoint = Point2()

    init {
        name = "moonBox"
    }

    // The moon fades out as the sky behind it gets brighter
    private fun computeFade(): Float {
        val altitude = getSkyModel().getMoonAltitude()
        val y = getSkyModel().altitudeToY(altitude)
        val brightness = ColorUtil.getBrightness(getSkyModel().getSkyColorAt(y))
        if (brightness < 0.05f) return 1f
        if (brightness >= 0.6f) return 0f
        // The fade is linear, from 1 at brightness 0.05 down to 0 at 0.6; for example, 0.325 gives
        // 1 - 0.275/0.55 = 0.5.
        return 1 - (brightness - 0.05f) / 0.55f

    }

    private fun updateMoon() {
        var visible = !getSkyModel().isMoonHidden()
        if (!visible) {
            getMoon().setVisible(visible)
            return
        }
        fadeLevel = computeFade()
        visible = fadeLevel > 0
        getMoon().setVisible(visible)
        if (!visible) return

        getSkyModel().getMoonPosition(tmpPoint)
        getMoon().x = tmpPoint.x
        getMoon().y = tmpPoint.y
        // A moon size of 64 gives scale 1, and the scale is rewritten only when it changes by more
        // than 0.005.
        val scale = getSkyModel().getMoonSize() / 64f
        if (abs(getMoon().scaleX - scale) > 0.005) {
            getMoon().scaleX = scale
            getMoon().scaleY = scale
        }
        getMoon().setTintColor(getSkyModel().getMoonColor())
        val phase = getContext().getAstro().sunMoonState.moonPhase
        getMoon().updatePhase(phase.toFloat())

        val location = getSkyModel().landscapeContext.location.info
        requireNotNull(location)
        val southern2 = location.getEarthPosition().getLatitude() < 0
        // The tilt in degrees is the negated moon angle minus 90, so an angle of 0 gives -90,
        // which is converted to radians below.
        val tilt = (-getContext().getAstro().sunMoonState.moonAngle - 90).toFloat()
        // At southern latitudes the whole moon is turned 180 degrees, and the shadow tilt applies
        // on top of that.
        getMoon().rotation = if (southern2) PI.toFloat() else 0f
        getMoon().setTilt((tilt * PI / 180).toFloat())

        val v = getSkyModel().getAtmosphere().getHazeAt(getMoon().y, tmpVector)
        // Haze colour and alpha at the moon's height become the tint; with no haze the tint is 0.
        val light = if (v.alpha > 0) ColorUtil.toArgb(v.color, v.alpha) else 0
        val ct = requireNotNull(stage).vectorL
        ColorTransforms.tintWithAlpha(ct, 0xffffff, light, fadeLevel)
        getMoon().getBodySprite().colorTransform = ct

    }

    override fun onModelChange(e: Event) {
        val delta = e.data as SkyModelDelta
        // Deltas that are neither full nor astro leave the moon as it is.
        if (!delta.all && delta.astro == null) return
        invalidate()
    }

    fun getMoon() = moonLazy.value

    override fun doEnable(enabled: Boolean) {
        // Disabling returns early and does not remove the moon.
        if (!enabled) return

        addChild(getMoon())
        invalidate()
    }

    override fun doValidate() {
        updateMoon()
    }

    companion object
}
