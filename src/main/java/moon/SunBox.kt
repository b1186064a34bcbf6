/*
 * Sky part that draws the sun. The Sun is created lazily and added only once on enable. On
 * validation updateSun positions and scales it, sizes the crown from the sun's zenith angle, and
 * tints it with haze. Deltas that are full, astro or light invalidate it. The shared stage vectorL
 * is written here, so validation needs the part to be on stage.
 */
package moon

import color.ColorAlpha
import x5.ColorTransforms
import color.ColorUtil
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.Point2
import sky.ClassicSky
import sky.Sky
import sky.SkyPart
import skymodel.CrownScaleInterpolator
import skymodel.SkyModel
import skymodel.SkyModelDelta
import kotlin.math.abs

class SunBox(sky: Sky) : SkyPart(sky) {
    private val sunLazy = lazy {
        // The part's name is set only when the sun is first created, not at construction.
        name = "SunBox"
        val atlas = (sky as ClassicSky).getAtlas()
        Sun(atlas)
    }
    private val tmpVector = ColorAlpha()
    private val tmpPoint = Point2()
    private val scaleCalc = CrownScaleInterpolator()

    private fun updateSun() {
        val sky = getSkyModel()
        val visible = sky.isSunVisible()
        getSun().setVisible(visible)
        if (!visible) return

        val position = sky.getSunPosition(tmpPoint)
        getSun().x = position.x
        getSun().y = position.y
        val discFactor = sky.getSunSize()
        // A sun size of 66 gives scale 1, and the scale is rewritten only when it changes by more
        // than 0.01.
        val scale = discFactor / 66f
        if (abs(getSun().scaleX - scale) > 0.01) {
            getSun().scaleX = scale
            getSun().scaleY = scale
        }

        updateSunScale()
        updateSunColor()
    }

    private fun updateSunScale() {
        val astro = getContext().momentModel.astro
        val zenithAngle = astro.sunMoonState.sun.zenithAngle
        val crown = getSun().getCrown()
        // The crown scale is the interpolated value times 1.2, for example 1 gives 1.2.
        val scale = (scaleCalc.interpolate(zenithAngle.toFloat()) as Float) * 0.6f * 2
        crown.scaleX = scale
        crown.scaleY = scale
    }

    private fun updateSunColor() {
        val discColor = getSkyModel().getSunColor()
        val sunPoint = getSkyModel().getSunPosition(tmpPoint)
        val haze = getSkyModel().getAtmosphere().getHazeAt(sunPoint.y, tmpVector)
        var sunRayColor = 0
        if (haze.alpha != 0f) {
            // Haze alpha goes through toHazeAlpha before it is packed with the haze colour.
            val alpha = SkyModel.toHazeAlpha(haze.alpha)
            sunRayColor = ColorUtil.toArgb(haze.color, alpha)
        }
        val ct = requireNotNull(stage).vectorL
        ColorTransforms.tint(ct, discColor, sunRayColor)
        getSun().getDisc().colorTransform = ct
        getSun().getCrown().colorTransform = ct
        // Disc alpha runs from 0.1 to 0.9 as sun alpha goes from 0 to 1, while the crown uses the
        // sun alpha directly.
        getSun().getDisc().alpha = getSkyModel().getSunAlpha() * 0.8f + 0.1f
        getSun().getCrown().alpha = getSkyModel().getSunAlpha()
    }

    override fun onModelChange(e: Event) {
        val delta = e.data as SkyModelDelta
        if (!delta.all && delta.astro == null && !delta.light) return
        invalidate()
    }

    fun getSun() = sunLazy.value

    override fun doEnable(enabled: Boolean) {
        if (!enabled) return

        // This guard stops repeated enables from adding the sun a second time.
        if (getSun().parent == null) {
            addChild(getSun())
        }
        invalidate()
    }

    override fun doValidate() {
        updateSun()
    }
}
