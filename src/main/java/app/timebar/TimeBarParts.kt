/*
 * Draws the time bar's parts: a ruler with a stripe and a 2 dp marker at the current time, a 2 dp
 * bar, hour labels every three hours, and the cursor images. Each part holds its TimeBar and maps
 * a time to x with timeBar.xForTime and then timeBar.directionalX, so all parts share one
 * time-to-x scale. Setters only store art or styles and invalidate. The placing itself happens in
 * each doLayout, which reads the sizes at that point.
 */
package app.timebar

import c7.TimeUtils
import rs.lib.mp.pixi.ColoredQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.HitTestable
import rs.lib.mp.pixi.TextureImage
import text.TextFactory
import text.TextField
import text.TextStyle
import ui.Container
import kotlin.math.ceil

/**
 * The time bar's ruler: the time stripe across it, and the marker of the current time.
 */
class TimeBarRuler(private val timeBar: TimeBar) : Container() {
    /**
     * Kept so that addStripe can remove the previous stripe before it adds a new one.
     */
    private var stripe: DisplayObject? = null
    private var rulerStyle: TextStyle? = null
    val marker = Marker()

    init {
        name = "ruler"
        addChild(marker)
    }

    fun addStripe(value: DisplayObject) {
        stripe?.let { removeChild(it) }
        stripe = value
        // Index 0 puts the stripe behind the marker, which init added first.
        addChildAt(value, 0)
        invalidate()
    }

    fun setRulerStyle(style: TextStyle) {
        rulerStyle = style
    }

    /**
     * Moves the marker to the current time.
     */
    fun updateTime() {
        // Uses local now in the moment's time zone, so the marker follows that zone's clock rather
        // than the device's.
        marker.x = timeBar.directionalX(timeBar.xForTime(TimeUtils.getLocalNow(timeBar.moment.getTimeZone())))
    }

    override fun doLayout() {
        (stripe as? HitTestable)?.setSize(width, height)
        // The stripe is sized only if it is HitTestable. The marker is 2 dp wide and as tall as
        // the ruler, e.g. 6 px at a dpScale of 3.
        val dp = requireStage().uiManager.dpScale
        marker.setSize(2 * dp, height)
        // Moves the marker on every layout, because a new width changes where each time falls.
        updateTime()
    }

    /**
     * A thin upright bar, lit in a colour.
     */
    class Marker : ColoredQuad() {
        var colorLight = 0xffffff
            /**
             * Writing colorLight also sets the quad's color, so the marker changes colour at once.
             */
            @JvmName("setColorLightProperty") set(value) {
                field = value
                color = value
            }
    }
}

/**
 * The bar under the time labels.
 */
class TimeBarShadowBar(private val timeBar: TimeBar) : Container() {
    private val bar = ColoredQuad()

    init {
        name = "shadowBar"
        addChild(bar)
    }

    override fun doLayout() {
        val dp = requireStage().uiManager.dpScale
        // Forces the height to 2 dp and keeps the width the parent gave; the quad then fills that
        // box.
        applySize(width, 2 * dp, false)
        bar.setSize(width, height)
    }
}

/**
 * The hour labels above the ruler, one every [STEP_HOURS] hours of the visible span.
 */
class TimeBarHourGrid(private val timeBar: TimeBar) : Container() {
    private var labelStyle: TextStyle? = null
    private val labels = ArrayList<TextField>()

    init {
        name = "hourGrid"
    }

    fun setLabelStyle(style: TextStyle) {
        labelStyle = style
        invalidate()
    }

    override fun doLayout() {
        // With no stage there are no font styles, so the previous labels stay in place.
        val stage = stage ?: return
        // Labels are rebuilt from scratch on every layout, and a zero width leaves none.
        labels.forEach { removeChild(it) }
        labels.clear()
        if (width <= 0f) return
        val style = labelStyle ?: stage.uiManager.getFontStyles().getDefaultStyle()
        // The visible span runs from the left margin to the same margin in from the right edge.
        val margin = timeBar.getLeftMargin()
        val start = timeBar.timeForX(margin)
        val end = timeBar.timeForX(width - margin)
        val step = STEP_HOURS * TimeUtils.HOUR_MILLISECONDS
        // Rounds start up to a multiple of the step. With a step of 10,800,000 ms, a start at
        // 13:20 becomes 15:00, and labels follow at 18:00, 21:00 and so on while time stays at or
        // before end.
        var time = (ceil(start.toDouble() / step) * step).toLong()
        while (time <= end) {
            val label = TextFactory.create(style)
            // floorMod keeps the hour in 0..23 for later days and for negative times, so 27 hours
            // past a day start shows 3.
            label.setText((Math.floorMod(time, TimeUtils.DAY_MILLISECONDS) / TimeUtils.HOUR_MILLISECONDS).toString())
            label.validate()
            // Centres the label on the hour's x and aligns its bottom with the grid's bottom.
            label.x = timeBar.directionalX(timeBar.xForTime(time)) - label.width / 2
            label.y = height - label.height
            addChild(label)
            labels.add(label)
            time += step
        }
    }

    companion object {
        const val STEP_HOURS = 3
    }
}

/**
 * The time bar's cursor at the moment's time: its body with a shadow, a glow while focused, and
 * the live look while the moment is now.
 */
class Image(private val timeBar: TimeBar) : Container() {
    private var cursor: TextureImage? = null
    private var shadow: TextureImage? = null
    private var body: TextureImage? = null
    private var glow: TextureImage? = null
    /**
     * Starts true, so the body shows until setLive(false) is called.
     */
    private var live = true

    init {
        name = "cursor"
    }

    fun setCursorTexture(value: TextureImage) { cursor = replace(cursor, value) }
    fun setCursorShadowTexture(value: TextureImage) { shadow = replace(shadow, value) }
    fun setCursorBodyTexture(value: TextureImage) { body = replace(body, value) }
    fun setCursorGlowTexture(value: TextureImage) { glow = replace(glow, value) }

    /**
     * Every texture setter comes through here. The new image is added on top, so the drawing order
     * follows the order in which the setters are called.
     */
    private fun replace(old: TextureImage?, value: TextureImage): TextureImage {
        old?.let { removeChild(it) }
        addChild(value)
        invalidate()
        return value
    }

    fun isLive(): Boolean = live

    fun setLive(value: Boolean) {
        // An unchanged value skips the relayout.
        if (live == value) return
        live = value
        invalidate()
    }

    fun onFocusChanged() {
        // doLayout reads timeBar.isFocused() itself, so a relayout is all that a focus change
        // needs.
        invalidate()
    }

    override fun doLayout() {
        glow?.isVisible = timeBar.isFocused()
        // The live cursor shows its dot body; a chosen time shows the plain cursor.
        body?.isVisible = live
        // Centres every image on the container's origin, so the cursor's own position is the
        // middle of all its images.
        for (image in listOfNotNull(shadow, glow, cursor, body)) {
            image.x = -image.width / 2
            image.y = -image.height / 2
        }
    }
}
