/*
 * Maps the SkyLayer hooks onto the part's own hooks: enabling goes to doEnable, layout to
 * updateScales and update to doValidate, while entering and leaving the stage switch listening on
 * and off.
 */
package sky

import landscape.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A part of the sky drawn in its own container of the sky's size. It listens to the sky while it
 * is on stage, is enabled with it, validates when invalidated and scales its content when laid
 * out.
 */
open class SkyPart(sky: Sky) : SkyLayer(sky) {
    /**
     * The part draws into itself; there is no separate container.
     */
    val container: DisplayObjectContainer get() = this

    fun getContext(): LandscapeContext = sky.context

    /**
     * Rescales at once rather than waiting for the next validation.
     */
    fun invalidateLayout() {
        updateScales()
    }

    open fun setListening(flag: Boolean) {
    }

    open fun updateScales() {
    }

    protected open fun doEnable(enabled: Boolean) {
    }

    protected open fun doValidate() {
    }

    override fun onEnabledChange(enabled: Boolean) {
        doEnable(enabled)
    }

    override fun doLayout() {
        invalidateLayout()
    }

    override fun doUpdate() {
        doValidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Listening starts after the layer is set up, and on removal it stops before the layer is
        // torn down.
        setListening(true)
    }

    override fun doStageRemoved() {
        setListening(false)
        super.doStageRemoved()
    }
}
