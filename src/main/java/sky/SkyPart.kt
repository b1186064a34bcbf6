package sky

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A part of the sky drawn in its own container of the sky's size. It listens to the sky while it
 * is on stage and scales its content when laid out.
 */
open class SkyPart(val sky: Sky) : DisplayObjectContainer() {
    val container: DisplayObjectContainer get() = this
    var width = 0f
        private set
    var height = 0f
        private set

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        invalidateLayout()
    }

    fun invalidateLayout() {
        updateScales()
    }

    open fun setListening(flag: Boolean) {
    }

    open fun updateScales() {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        setListening(true)
    }

    override fun doStageRemoved() {
        setListening(false)
        super.doStageRemoved()
    }
}
