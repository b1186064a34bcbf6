/*
 * An actor whose content holds two quads, a shadow under a symbol, built once in init. setSize and
 * setOffset shape them. playAnimation, followed by a call to advancePhase on each frame, pulses
 * the symbol's scale until the scaled time reaches the duration, and then resets the scale to 1.
 */
package streetsymbol

import kotlin.math.PI
import kotlin.math.sin
import rs.lib.mp.pixi.ColoredQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import welrivex.WelriVex
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A symbol of the street: a shape of its [image] in its [skin], with a shadow offset below it,
 * that plays named animations. An animation is phase 0 while it plays, for
 * [ANIMATION_DURATION_MS] at speed 1, and phase 1 once it has ended; the symbol pulses while it
 * plays. The street calls [doInit] and [doStart] when it shows the symbol.
 */
open class WelriVexSymbol(val welriVex: WelriVex, symbolName: String, private val shadowAlpha: Float) :
    LandscapeActor(welriVex.view, DisplayObjectContainer()) {
    /**
     * Both views are set in init, so they are non-null afterwards.
     */
    var symbolView: DisplayObject? = null
        private set
    var shadowView: DisplayObject? = null
        private set
    var image: String = ""
        set(value) {
            field = value
            symbolView?.name = value
        }
    var skin: String = ""

    var animationName: String? = null
        private set
    private var speed = 1f
    /**
     * Phase 1 means idle or ended; only phase 0 advances.
     */
    private var phase = 1
    private var time = 0L

    init {
        name = symbolName
        val shadow = ColoredQuad().also {
            it.name = "shadow"
            it.color = 0x000000
            it.alpha = shadowAlpha
        }
        // Added after the shadow, so it is drawn above it.
        val symbol = ColoredQuad().also { it.color = 0xf06292 }
        (content as DisplayObjectContainer).addChild(shadow)
        (content as DisplayObjectContainer).addChild(symbol)
        shadowView = shadow
        symbolView = symbol
        isInteractive = true
    }

    fun setSize(value: Float) {
        for (view in listOf(symbolView, shadowView)) {
            view as ColoredQuad
            view.setSize(value, value)
            // The pivot sits at the bottom centre, so resizing keeps the base in place.
            view.pivotX = value / 2
            view.pivotY = value
        }
    }

    /**
     * How far the shadow lies right of and below the symbol.
     */
    fun setOffset(value: Float) {
        shadowView?.x = value
        shadowView?.y = value
    }

    open fun doInit() {
    }

    open fun doStart() {
    }

    fun playAnimation(name: String, speed: Float) {
        animationName = name
        this.speed = speed
        phase = 0
        time = 0L
    }

    fun currentPhase(): Int = phase

    fun advancePhase(deltaMs: Long) {
        if (phase != 0) return
        // Speed scales the elapsed time: at speed 2, a step of 16 ms adds 32.
        time += (deltaMs * speed).toLong()
        val view = checkNotNull(symbolView)
        // At speed 2, the animation ends after 1500 real ms.
        if (time >= ANIMATION_DURATION_MS) {
            phase = 1
            view.scale = 1f
        } else {
            // The scale swings between 0.9 and 1.1 every 600 ms: at 150 ms the sine is 1, giving
            // 1.1.
            view.scale = 1f + 0.1f * sin(2 * PI * time / PULSE_MS).toFloat()
        }
    }

    companion object {
        const val ANIMATION_DURATION_MS = 3000L
        const val PULSE_MS = 600L
    }
}
