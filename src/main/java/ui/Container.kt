/*
 * Gives a display container its own width and height and a deferred layout cycle. A size change
 * marks it invalid and registers it with the stage's layout manager. validate then runs initialize
 * (style and doInit, once), onInit and layout, in that order; layout calls doLayout and stretches
 * the background. While off the stage, invalidate reaches no layout manager, so doStageAdded
 * initializes the container and sends the request again. Touch focus and alpha fades are handled
 * here too.
 */
package ui

import gl.Screen
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.HitTestable
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Stage
import s5.Tween

/**
 * A user-interface container with a size that lays itself out: [invalidate] asks the stage's
 * layout manager for a layout, which then calls [onInit]. Once, when it first goes on the stage
 * or is laid out, it takes the style that the stage's UI manager holds for its [skinName], name
 * or type name, and calls [doInit]; each layout calls [layout], which runs [doLayout] and sizes
 * [backgroundSkin].
 */
open class Container : DisplayObjectContainer(), HitTestable {
    /**
     * Backing size returned by getWidth and getHeight; it stays 0 by 0 until a setter is called.
     */
    private var containerWidth = 0f
    private var containerHeight = 0f
    /**
     * Starts true so that the first validate after creation does a full pass; validate clears it.
     */
    private var isInvalid = true
    /**
     * Guards initialize so the style and doInit run once, whichever of doStageAdded or validate
     * comes first.
     */
    private var initialized = false
    /**
     * Made by the first animateAlpha call, reused by later fades, and disposed in doDispose.
     */
    private var alphaTween: Tween? = null

    /**
     * The widest the container may lay itself out; NaN for no limit.
     */
    open var maxWidth = Float.NaN

    /**
     * The name of the style this container takes, before its name and type name.
     */
    open var skinName: String? = null

    /**
     * True from a size change until the next layout.
     */
    var isSizeInvalid = true
        protected set

    /**
     * True from a background change until the next layout.
     */
    var isBgInvalid = true
        protected set

    /**
     * Drawn under the content and sized to the container.
     */
    var backgroundSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            // The old background is removed only while it is still a child of this container; a
            // skin that was moved elsewhere is left where it is.
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            // Index 0 puts the background beneath every other child.
            if (value != null) addChildAt(value, 0)
            isBgInvalid = true
            invalidate()
        }

    /**
     * Skins that styles give: the body (pressed or focused look), focused and selected looks.
     */
    var bodySkin: DisplayObject? = null
    var focusedSkin: DisplayObject? = null
    var selectedSkin: DisplayObject? = null

    /**
     * A colour the container's content is tinted with, or -1 for none.
     */
    var tint = -1

    var rtlEnabled = false

    var isChildrenInteractive = true

    var isFocusable = false
    private var focused = false
    private var highlightable = false

    /**
     * Dispatched after each size change, with an [Event] whose target is the container.
     */
    val onResize = EventDispatcher()

    /**
     * The same dispatcher as [onResize].
     */
    val onSizeChange: EventDispatcher get() = onResize

    override fun getWidth(): Float = containerWidth

    override fun setWidth(width: Float) = applySize(width, containerHeight, true)

    override fun getHeight(): Float = containerHeight

    override fun setHeight(height: Float) = applySize(containerWidth, height, true)

    override fun setSize(width: Float, height: Float) = applySize(width, height, true)

    /**
     * Sets the size; a layout follows if the size changed and [invalidate] is true.
     */
    fun applySize(width: Float, height: Float, invalidate: Boolean) {
        // Exact float comparison: an unchanged size returns before the flag, the layout request
        // and the resize event, so repeated equal calls dispatch nothing.
        if (containerWidth == width && containerHeight == height) return
        containerWidth = width
        containerHeight = height
        isSizeInvalid = true
        // With false, the size is stored and the event is sent, but no layout is requested.
        if (invalidate) invalidate()
        onResize.dispatch(Event("resize").also { it.target = this })
    }

    fun invalidate() {
        isInvalid = true
        // Off the stage there is no layout manager, so only the flag is set; doStageAdded sends
        // the request later.
        stage?.getLayoutManager()?.invalidate(this)
    }

    fun invalidateLayout() = invalidate()

    /**
     * Marks the size and background for a full layout.
     */
    open fun invalidateAll() {
        isSizeInvalid = true
        isBgInvalid = true
        invalidate()
    }

    /**
     * Lays the container out now if it is invalid.
     */
    fun validate() {
        if (!isInvalid) return
        // Cleared before the hooks run, so an invalidate called from inside onInit or layout marks
        // the container invalid again for a later pass instead of being lost.
        isInvalid = false
        // The style and doInit must run before onInit and layout, which work on the content doInit
        // creates.
        initialize()
        onInit()
        layout()
    }

    fun refresh() {
        // Forces an immediate pass even on a valid container, and on the stage it also queues one
        // with the layout manager.
        invalidate()
        validate()
    }

    fun isInitialized(): Boolean = initialized

    /**
     * Applies the container's style and runs [doInit], once.
     */
    open fun initialize() {
        if (initialized) return
        // Set before the style is applied, so a nested initialize call from applyStyle or doInit
        // returns at once.
        initialized = true
        (stage ?: runCatching { Stage.getInstance() }.getOrNull())?.uiManager?.applyStyle(this)
        // doInit runs even when no stage or UI manager was found and no style was applied.
        doInit()
    }

    /**
     * Lays out the content now: [doLayout], then the background at the container's size.
     */
    open fun layout() {
        doLayout()
        backgroundSkin?.let {
            // Only a HitTestable background is resized; any other keeps its own size.
            if (it is HitTestable) it.setSize(containerWidth, containerHeight)
        }
        // Both flags are cleared after doLayout, so doLayout can still read them to see what
        // changed since the last pass.
        isSizeInvalid = false
        isBgInvalid = false
    }

    /**
     * Lays out the content; called by [validate].
     */
    protected open fun onInit() {
    }

    /**
     * Creates the content, once, after the style is applied.
     */
    protected open fun doInit() {
    }

    /**
     * Positions the content at the current size; by default [layoutChildren] does.
     */
    protected open fun doLayout() {
        layoutChildren()
    }

    protected open fun layoutChildren() {
    }

    /**
     * The name of the container's kind, under which a style may be registered.
     */
    open fun getTypeName(): String? = javaClass.simpleName

    /**
     * The JvmName keeps this function apart from the isFocusable property's own setter, which has
     * the same JVM name and argument.
     */
    @JvmName("setFocusableFn") fun setFocusable(value: Boolean) {
        isFocusable = value
    }

    open fun isFocused(): Boolean = focused

    open fun setFocused(value: Boolean) {
        focused = value
    }

    fun setHighlightable(value: Boolean) {
        highlightable = value
    }

    /**
     * A highlightable container is highlighted while it has the focus.
     */
    fun isHighlighted(): Boolean = highlightable && isFocused()

    /**
     * Whether the container takes a motion event; only while it is enabled.
     */
    open fun canHandleMotion(e: InputEvent): Boolean = isWorldEnabled

    /**
     * A focusable container takes the focus when a finger goes down on it.
     */
    override fun doMotion(e: InputEvent) {
        // Focus is taken only on a down event, only by a focusable container, and only while
        // canHandleMotion agrees.
        if (isFocusable && e.isDown() && canHandleMotion(e)) stage?.uiManager?.getFocusManager()?.setFocus(this)
    }

    /**
     * The screen the container is shown on, or the stage's current screen.
     */
    fun getOwner(): Screen {
        // The walk starts at this container itself, so a Screen subclass returns itself.
        var p: DisplayObject? = this
        while (p != null) {
            if (p is Screen) return p
            p = p.parent
        }
        // Off any screen the current screen is used; with none, checkNotNull throws
        // IllegalStateException with the message "no screen".
        return checkNotNull(Screen.current) { "no screen" }
    }

    /**
     * Fades the alpha to [value] over a short time on the renderer's ticker.
     */
    fun animateAlpha(value: Float) {
        // Every fade retargets this one tween instead of adding another; it is stopped before its
        // duration and target are set again.
        val tween = alphaTween ?: Tween(getAlphaWrapper()).also { alphaTween = it }
        tween.stop()
        tween.duration = ALPHA_FADE_MS
        tween.target = value
        tween.start()
    }

    /**
     * Unlike assigning maxWidth directly, this setter also requests a layout; the JvmName keeps it
     * apart from the property's own setter.
     */
    @JvmName("setMaxWidthFn") fun setMaxWidth(value: Float) {
        maxWidth = value
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        initialize()
        // Sends again a layout request that invalidate could not deliver while the container had
        // no stage.
        if (isInvalid) invalidate()
    }

    override fun doDispose() {
        // Disposes the fade tween, if a fade ever made one.
        alphaTween?.dispose()
        super.doDispose()
    }

    companion object {
        /**
         * Duration given to every alpha fade.
         */
        const val ALPHA_FADE_MS = 300L
    }
}
