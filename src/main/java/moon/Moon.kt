/*
 * Builds the moon from three stacked, centred sprites: a back disc, a body that uses the last
 * phase frame, and a 16-frame shadow clip scaled to 1.1. updatePhase turns a phase into a frame
 * index through MoonPhases, shows shadow frame 15 minus that index, and hides the shadow when the
 * index is negative. In debug mode the moon is interactive: a TapListener attached in doAdded and
 * detached in doRemoved steps the phase by 0.05 on each tap.
 */
package moon

import p5.Debug
import layout.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.PointMapper
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureImage
import util.CharUtils

@Suppress("LeakingThis")
class Moon(atlas: TextureAtlas) : DisplayObjectContainer() {
    private var phase = 0.0f
    private val ticker = TapListener()
    private val backSprite: TextureImage
    private val bodySprite: TextureImage
    private val shadowSprite: MovieClip
    // In debug mode every tap advances the phase, wrapping around after a full cycle
    private val tickListener = object : TapListener.Handler() { override fun handle(event: InputEvent) {
        phase += 0.05f
        // Twenty taps reach 1.0, and the twenty-first passes 1.02, so the phase resets to 0.
        if (phase > 1.02) phase = 0.0f
        updatePhase(phase)
    } }

    init {
        name = "Moon"
        if (Debug.isEnabled) {
            setInteractive(true)
        }
        val headers = ArrayList<PointMapper>()
        // Loads phase regions 0 through 15, and requireNotNull throws if any of them is missing.
        for(i in 0..15) {
            val image = requireNotNull(atlas.getRegion("moon_phase_" + CharUtils.formatIndex(i)))
            headers.add(image)
        }
        backSprite = TextureImage(atlas.getRegion("moon_back"))
        backSprite.name = "back"
        backSprite.pivotX = backSprite.width / 2
        backSprite.pivotY = backSprite.height / 2
        addChild(backSprite)
        bodySprite = TextureImage(headers.get(15))
        bodySprite.name = "body"
        bodySprite.pivotX = bodySprite.width / 2
        bodySprite.pivotY = bodySprite.height / 2
        bodySprite.renderFlags = 1
        addChild(bodySprite)
        shadowSprite = MovieClip(headers.toTypedArray())
        shadowSprite.name = "shadow"
        shadowSprite.pivotX = shadowSprite.width / 2
        shadowSprite.pivotY = shadowSprite.height / 2
        // The shadow starts white, and setTintColor later recolours it together with the back but
        // leaves the body unchanged.
        shadowSprite.color = 0xffffff
        shadowSprite.scale = 1.1f
        addChild(shadowSprite)
    }

    override fun doAdded() {
        super.doAdded()
        if (Debug.isEnabled) {
            ticker.attach(this, tickListener)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (Debug.isEnabled) {
            ticker.detach()
        }
    }

    fun getBodySprite(): TextureImage {
        return bodySprite
    }

    fun setTintColor(color: Int) {
        backSprite.color = color
        shadowSprite.color = color
    }

    fun updatePhase(phase: Float) {
        val index = MoonPhases.phaseToFrame(phase)
        val visible = index >= 0
        shadowSprite.setVisible(visible)
        if (visible) {
            // The frame order is reversed, so index 0 shows frame 15 and index 15 shows frame 0.
            shadowSprite.gotoFrame(15 - index)
        }
    }

    fun setTilt(tilt: Float) {
        // Only the shadow is rotated; MoonBox passes the value in radians.
        shadowSprite.rotation = tilt
    }
}
