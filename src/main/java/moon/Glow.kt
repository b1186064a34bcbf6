/*
 * Draws a glow sprite around the sun over the landscape and redraws it each time the sky model
 * fires onChange while this container is on stage. updateGlow hides the sprite if the sun is
 * hidden, the glow is disabled, day material alpha times sun brightness is zero, or the overcast
 * transition is complete. Otherwise it positions, scales and tints the sprite. The sun point goes
 * from sky-layer local to global coordinates so day material alpha can be sampled there, then back
 * to local for placement. The colour transform is the stage's shared vectorL, so the update needs
 * the glow to be on stage.
 */
package moon

import x5.ColorTransforms
import color.Hsl
import color.HslConverter
import landscape.LandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.TextureImage
import skymodel.GlowAlphaInterpolator
import skymodel.GlowScaleInterpolator
import util.FloatUtils
import kotlin.math.min

/**
 * The glow image is built from the renderer's common atlas and centred by pivot, so setting x and
 * y places its centre on the sun.
 */
class Glow(landscapeView: LandscapeView) : DisplayObjectContainer() {
    private val landscapeView = landscapeView
    private var glowImage: TextureImage
    private val hsl = Hsl()
    private val tmpPoint = Point2()
    private val glowAlphaInterpolator = GlowAlphaInterpolator()
    private val glowScaleInterpolator = GlowScaleInterpolator()
    private val updateListener = EventListener<Event> {
        updateGlow()
    }
    private var requestedVisible = true
    init {
        val atlas = landscapeView.getContext().getRenderer().getTextureManager().getCommonAtlas()
        val image = TextureImage(atlas.getRegion("glow"))
        image.pivotX = image.width / 2
        image.pivotY = image.height / 2
        image.setVisible(false)
        addChild(image)
        glowImage = image
    }

    private fun updateGlow() {
        // Throws if the glow is off stage; doStageAdded calls this only once the glow is on stage.
        val stage = requireNotNull(stage)
        val model = this.landscapeView.getModel()
        val land = this.landscapeView
        val star = land.getSkyModel()
        var visible = star.isSunVisible()
        if (visible) visible = land.isSunGlowEnabled()
        if (!visible) {
            this.glowImage.setVisible(false)
            return
        }
        star.getSunSkyPosition(this.tmpPoint)
        val pic = land.getSkyLayer()
        pic.localToGlobal(this.tmpPoint, this.tmpPoint)
        val discRadius = star.getSunSize()
        val discRadiusPx = discRadius * star.getScale()
        // Half the sun disc in pixels, converted to global units, is the radius over which day
        // material alpha is sampled.
        val distanceLocalToGlobal = distanceLocalToGlobal(discRadiusPx / 2)
        val dayMaterialAlpha = land.getDayMaterialAlpha(tmpPoint.x, tmpPoint.y, distanceLocalToGlobal)
        val starAlpha = dayMaterialAlpha * star.getSunBrightness()
        var hasGlow = starAlpha > 0
        land.getSkyLayer().globalToLocal(this.tmpPoint, this.tmpPoint)
        var x = this.tmpPoint.x
        var y = this.tmpPoint.y
        val overcastLerp = model.getWeather().sky.getOvercastTransitionPhase()
        // An overcast phase of exactly 1 hides the glow completely.
        hasGlow = hasGlow && overcastLerp != 1f
        this.glowImage.setVisible(hasGlow)

        if (!hasGlow) return

        val defaultPenumbraScale = star.getSunElevation()
        val distanceFade = computeDistanceFade(starAlpha)
        val seasonFactor = model.air.getColorAt(4500f)
        // Takes the top (alpha) byte of the air colour at 4500; zero leaves the season multiplier
        // at 1.
        val cloudy = seasonFactor shr 24 and 0xff
        val seasonMul = if (cloudy > 0) FloatUtils.mapRange(cloudy.toFloat(), 180f, 255f, 1f, 0f) else 1f
        val scaleAlpha = this.glowAlphaInterpolator.interpolate(defaultPenumbraScale) as Float
        var glowAlpha = scaleAlpha * 0.8f
        glowAlpha = glowAlpha * distanceFade * seasonMul
        // Overcast phase 0.25 halves the alpha, and 0.5 or more zeroes it.
        glowAlpha *= 1 - min(1f, overcastLerp * 2f)
        // Even with sun alpha 0, a tenth of the glow alpha remains.
        glowAlpha *= star.getSunAlpha() * 0.9f + 0.1f

        val scale = this.glowScaleInterpolator.interpolate(defaultPenumbraScale) as Float
        this.glowImage.scaleX = star.getScale() * scale * 15
        this.glowImage.scaleY = scale * star.getScale() * 15
        this.glowImage.x = x
        this.glowImage.y = y
        HslConverter.rgbToHsl(star.getSunColor(), this.hsl)
        // Saturation falls in step with overcast and reaches zero at phase 0.5.
        this.hsl.setSaturation(this.hsl.getSaturation() * (1 - overcastLerp * 2f))
        val discColor = HslConverter.hslToRgb(this.hsl)
        val ct = stage.vectorL
        ColorTransforms.tintWithAlpha(ct, discColor, seasonFactor, glowAlpha)
        this.glowImage.colorTransform = ct

    }

    // Weak but non-zero glows are raised to a minimum strength
    private fun computeDistanceFade(alpha: Float): Float {
        // For example, alpha 0.35 gives 0.5, alpha 0.1 gives about 0.14 and is raised to 0.4,
        // alpha 0 stays 0, and anything above 0.7 gives 1.
        var fade = if (alpha > 0.7) 1f else alpha / 0.7f
        if (fade != 0f && fade < 0.4) fade = 0.4f
        return fade
    }

    /**
     * The listener is attached only while on stage, because updateGlow needs the stage.
     */
    override fun doStageAdded() {
        landscapeView.getSkyModel().onChange.add(updateListener)
        updateGlow()
    }

    override fun doStageRemoved() {
        landscapeView.getSkyModel().onChange.remove(updateListener)
    }

    /**
     * Repeated sets to the same value are ignored, and requestedVisible starts as true.
     */
    override var isVisible: kotlin.Boolean
        get() = super.isVisible
        set(value) {
        if(requestedVisible == value) return
        requestedVisible = value
        super.isVisible = value
    }
}
