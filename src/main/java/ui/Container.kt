package ui

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.HitTestable

/**
 * A user-interface container with a size that lays itself out: [invalidate] asks the stage's
 * layout manager for a layout, which then calls [onInit].
 */
open class Container : DisplayObjectContainer(), HitTestable {
    private var containerWidth = 0f
    private var containerHeight = 0f
    private var isInvalid = true

    /**
     * The widest the container may lay itself out; NaN for no limit.
     */
    var maxWidth = Float.NaN

    override fun getWidth(): Float = containerWidth

    override fun setWidth(width: Float) = applySize(width, containerHeight, true)

    override fun getHeight(): Float = containerHeight

    override fun setHeight(height: Float) = applySize(containerWidth, height, true)

    override fun setSize(width: Float, height: Float) = applySize(width, height, true)

    /**
     * Sets the size; a layout follows if the size changed and [invalidate] is true.
     */
    fun applySize(width: Float, height: Float, invalidate: Boolean) {
        if (containerWidth == width && containerHeight == height) return
        containerWidth = width
        containerHeight = height
        if (invalidate) invalidate()
    }

    fun invalidate() {
        isInvalid = true
        stage?.getLayoutManager()?.invalidate(this)
    }

    /**
     * Lays the container out now if it is invalid.
     */
    fun validate() {
        if (!isInvalid) return
        isInvalid = false
        onInit()
    }

    fun refresh() {
        invalidate()
        validate()
    }

    /**
     * Lays out the content; called by [validate].
     */
    protected open fun onInit() {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (isInvalid) invalidate()
    }
}
