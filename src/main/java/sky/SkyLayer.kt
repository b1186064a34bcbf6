/*
 * Base of the drawn sky layers: it draws nothing itself but drives hooks that subclasses override.
 * Size changes and sky model events mark it invalid, and each frame runs onTick and then validate.
 * validate calls doLayout only after a resize with a known width, then calls doUpdate. Being added
 * to or removed from the stage attaches or detaches the model listener and fires the enabled,
 * active and visible hooks in mirrored order.
 */
package sky

import landscape.Landscape
import landscape.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import skymodel.SkyModel

/**
 * A layer of the sky, of the sky's size (NaN until laid out). While on stage it is enabled,
 * active and shown, hears the sky model's changes, and once a frame ticks and, when invalidated,
 * lays itself out (after a resize) and updates.
 */
open class SkyLayer(sky: Sky) : DisplayObjectContainer() {
    /**
     * Renames the property's JVM getter so it does not clash with the explicit getSky() below.
     */
    @get:JvmName("skyProperty")
    val sky: Sky = sky

    fun getSky(): Sky = sky

    val landscapeContext: LandscapeContext get() = sky.context

    /**
     * Throws IllegalStateException when the context has no landscape.
     */
    val landscape: Landscape get() = checkNotNull(sky.context.landscape) { "the sky's context shows no landscape" }

    fun getModel(): SkyModel = checkNotNull(sky.context.skyModel) { "the sky's context has no moment" }

    fun getSkyModel(): SkyModel = getModel()

    var width = Float.NaN
        private set
    var height = Float.NaN
        private set

    private var invalid = false
    private var layoutInvalid = false

    /**
     * Kept as one instance so that doStageRemoved removes exactly the listener that doStageAdded
     * added.
     */
    private val onSkyModelEvent = EventListener<Event> { e ->
        onSkyModelChange(e)
        onModelChange(e)
    }

    init {
        isFrameUpdateEnabled = true
    }

    fun setSize(width: Float, height: Float) {
        // Comparisons with NaN are false, so the first real size always gets through.
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        layoutInvalid = true
        invalidate()
    }

    /**
     * The layer updates on the next frame.
     */
    fun invalidate() {
        invalid = true
    }

    /**
     * Lays out and updates now, if invalidated.
     */
    fun validate() {
        if (!invalid || stage == null) return
        invalid = false
        // Without a width, layoutInvalid stays set, and layout runs on a later validation once
        // setSize gives a size.
        if (layoutInvalid && !width.isNaN()) {
            layoutInvalid = false
            doLayout()
        }
        doUpdate()
    }

    override fun doFrameUpdate() {
        // The tick runs first, so anything it invalidates is drawn in the same frame.
        onTick()
        validate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        sky.context.skyModel?.onChange?.add(onSkyModelEvent)
        onEnabledChange(true)
        onActiveChange(true)
        onVisibleChange(true)
        invalidate()
    }

    override fun doStageRemoved() {
        sky.context.skyModel?.onChange?.remove(onSkyModelEvent)
        // Teardown runs in the reverse order of doStageAdded, and super runs last.
        onVisibleChange(false)
        onActiveChange(false)
        onEnabledChange(false)
        super.doStageRemoved()
    }

    /**
     * The sky model changed; the event's data is a skymodel.SkyModelDelta.
     */
    protected open fun onSkyModelChange(e: Event) {
    }

    protected open fun onModelChange(e: Event) {
    }

    protected open fun onEnabledChange(enabled: Boolean) {
    }

    protected open fun onActiveChange(active: Boolean) {
    }

    protected open fun onVisibleChange(visible: Boolean) {
    }

    /**
     * Once a frame while on stage.
     */
    protected open fun onTick() {
    }

    protected open fun doLayout() {
    }

    protected open fun doUpdate() {
    }
}
