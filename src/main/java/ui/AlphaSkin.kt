/*
 * Recomputes the colour and alpha of its ColoredQuad whenever a setter, press, layout or staging
 * changes an input. While pulsing it also recomputes on each app-loop tick, which adds that tick's
 * delta to timeMs. A colour of -1 and a NaN alpha mean unset, so the lookup falls through to the
 * next source. Theme values need a stage, so the skin reapplies them once it is staged.
 */
package ui

import core.RsAppMpProvider
import gl.IPressable
import rs.lib.mp.pixi.ColoredQuad
import kotlin.math.abs

/**
 * The state skin of a clip: a background whose colour and alpha come from the theme values named
 * by the sources, or from fixed values; it fades to [setMinAlpha] while pressed, and pulses
 * between the minimum and maximum alpha while running ([start]) or highlighted.
 */
class AlphaSkin : Skin(ColoredQuad()), IPressable {
    private var colorSource: String? = null
    private var alphaSource: String? = null
    private var backgroundAlpha = Float.NaN
    private var backgroundColor = -1
    private var fixedColor = -1
    private var minAlpha = 0.4f
    private var maxAlpha = 1f
    private var fadeMs = 0
    private var pressed = false
    private var running = false
    private var highlighted = false
    private var timeMs = 0L
    /**
     * Kept in one field so the ticker listener that is added is the same one that is removed.
     */
    private val tick: (Long) -> Unit = { delta ->
        timeMs += delta
        applyState()
    }

    fun setColorSource(name: String?) { colorSource = name; applyState() }
    fun setAlphaSource(name: String?) { alphaSource = name; applyState() }
    fun setBackgroundAlpha(value: Float) { backgroundAlpha = value; applyState() }
    fun setBackgroundColor(value: Int) { backgroundColor = value; applyState() }
    fun setMinAlpha(value: Float) { minAlpha = value; applyState() }
    fun setMaxAlpha(value: Float) { maxAlpha = value; applyState() }
    fun setFadeMs(value: Int) { fadeMs = value }

    /**
     * A fixed background colour, shown at the maximum alpha.
     */
    override var color: Int
        get() = fixedColor
        set(value) {
            fixedColor = value
            applyState()
        }

    override fun setPressed(value: Boolean) {
        pressed = value
        applyState()
    }

    /**
     * Starts pulsing.
     */
    fun start() {
        if (running) return
        running = true
        updateTicking()
    }

    fun stop() {
        if (!running) return
        running = false
        updateTicking()
    }

    fun isRunning(): Boolean = running

    fun startHighlight() {
        highlighted = true
        updateTicking()
    }

    fun stopHighlight() {
        highlighted = false
        updateTicking()
    }

    private fun updateTicking() {
        val ticker = RsAppMpProvider.getAppLoop().ticker.onTick
        // Removing first means the tick is never added twice, and it is dropped once the skin is
        // neither running nor highlighted.
        ticker.remove(tick)
        if (running || highlighted) ticker.add(tick)
        applyState()
    }

    override fun doLayout() {
        super.doLayout()
        applyState()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        applyState()
    }

    override fun doDispose() {
        // Detaches from the shared ticker so it stops calling a disposed skin.
        RsAppMpProvider.getAppLoop().ticker.onTick.remove(tick)
        super.doDispose()
    }

    /**
     * The background's alpha now: the pulse while running, the minimum while pressed, else the
     * fixed or theme value.
     */
    fun currentAlpha(): Float {
        if (running || highlighted) {
            // A triangle wave over a second, from the maximum down to the minimum and back.
            val t = abs((timeMs % PULSE_MS).toFloat() / PULSE_MS - 0.5f) * 2
            return minAlpha + (maxAlpha - minAlpha) * t
        }
        if (pressed) return minAlpha
        if (!backgroundAlpha.isNaN()) return backgroundAlpha
        val theme = stage?.uiManager?.getTheme()
        if (alphaSource != null && theme != null) return theme.getFloat(alphaSource!!)
        // Without any alpha source, a set colour shows at maxAlpha, and no colour at all leaves
        // the quad invisible.
        return if (fixedColor != -1 || backgroundColor != -1) maxAlpha else 0f
    }

    private fun applyState() {
        val theme = stage?.uiManager?.getTheme()
        val color = when {
            // A highlight takes the theme's highlightColor over any fixed colour. With no theme
            // and no set colour, the quad gets 0.
            highlighted && theme != null -> theme.getInt("highlightColor")
            fixedColor != -1 -> fixedColor
            backgroundColor != -1 -> backgroundColor
            colorSource != null && theme != null -> theme.getInt(colorSource!!)
            else -> 0
        }
        content.color = color
        content.alpha = currentAlpha()
    }

    companion object {
        const val PULSE_MS = 1000L
    }
}
