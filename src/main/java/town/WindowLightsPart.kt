/*
 * Owns a TwilightLighting child from onReady until onRelease. It feeds the child the moment,
 * location and play state at start, and the air tint on each light change.
 */
package town

import landscape.LandscapeContextDelta
import landscape.LandscapePart
import sky.light.TwilightLighting
import x5.ColorTransforms

/**
 * The windows of the town, lit by the air around civil twilight at the moment's place, in the
 * light of the part's distance.
 */
class WindowLightsPart(name: String, private val spriteId: Int) : LandscapePart(name) {
    var lighting: TwilightLighting? = null
        private set

    override fun onReady() {
        // Made in onReady, where the part's container is available. The moment and location are
        // passed as null when the context has no moment model.
        val lighting = TwilightLighting(spriteId)
        this.lighting = lighting
        getContainer().addChild(lighting)
        lighting.setMoment(context.momentModel?.moment)
        lighting.setLocation(context.momentModel?.location?.info)
        lighting.setPlay(isPlay)
    }

    override fun onContextChanged(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            val air = ColorTransforms.create()
            // A NaN distance is tinted as distance 0.
            context.applyTint(air, if (distance.isNaN()) 0f else distance)
            lighting?.applyAirColor(air)
        }
    }

    override fun doPlay(value: Boolean) {
        lighting?.setPlay(value)
    }

    override fun onRelease() {
        // Setting it to null turns later doPlay calls and light changes into no-ops.
        lighting?.dispose()
        lighting = null
    }
}
