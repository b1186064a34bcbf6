/*
 * An actor whose content is an empty container unless a SpineObject is given; a loaded object
 * replaces that container. load reads folder, atlas and skeleton files once, so they must be set
 * before it starts, while skin and default animation set later are also applied to a loaded
 * object. Loading starts on stage add, whenLoaded and its aliases, onLoaded or getOnSkeletonReady,
 * with at most one load at a time. setObject then applies the settings and notifies onLoaded,
 * onSkeletonReady and the waiting callbacks, in that order. Disposal cancels a pending load and
 * disposes the object unless it was taken out.
 */
package yo.lib.mp.gl.landscape.parts.skeleton

import landscape.LandscapeView
import p5.Log
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PolyLine
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * An actor drawn by a spine object: given one, or loaded from the landscape's archive
 * <folder>.zip (the atlas's name, unless set) with the skeleton files and atlas name set on it. The actor's ticks play the
 * object. Code that needs the object waits for it with whenLoaded (or one of its other names),
 * which starts the load.
 */
open class SpineActor(view: LandscapeView, obj: SpineObject? = null) : LandscapeActor(view, obj ?: DisplayObjectContainer()) {
    private var folder: String? = null
    private var _atlasName: String? = null
    private var skinName: String? = null
    private var skeletonFiles: Array<String> = emptyArray()
    private var _defaultAnimation: String? = null
    private var loadTask: SpineLoadTask? = null
    /**
     * Callbacks queued by whenLoaded; setObject runs and clears them, and dispose clears them
     * unrun.
     */
    private val waiting = ArrayList<() -> Unit>()
    private var _spineObject: SpineObject? = null

    /**
     * Dispatches the actor once its object is there.
     */
    @get:JvmName("onSkeletonReadyProperty")
    val onSkeletonReady = EventDispatcher()

    /**
     * Called once the object is there; setting it starts the load, or calls it at once when the
     * object is there already.
     */
    var onLoaded: (() -> Unit)? = null
        set(value) {
            field = value
            if (value == null) return
            // If the object is not there yet, the callback is kept and setObject calls it.
            if (isLoaded) value() else load()
        }

    init {
        // A given object counts as loaded at once, so later load calls return early.
        if (obj != null) setObject(obj)
    }

    val isLoaded: Boolean get() = _spineObject != null

    @get:JvmName("spineObjectProperty")
    val spineObject: SpineObject get() = getSpineObject()

    /**
     * Throws IllegalStateException, naming the actor, while no object is there.
     */
    fun getSpineObject(): SpineObject = checkNotNull(_spineObject) { "spine object not loaded, actor=$name" }

    val spine: SpineObject get() = getSpineObject()

    fun scriptSpine(): SpineObject = getSpineObject()

    fun setFolder(value: String) {
        folder = value
    }

    fun setSpinePath(value: String) = setFolder(value)

    fun setAtlasName(value: String) {
        _atlasName = value
    }

    fun setSpineName(value: String) = setAtlasName(value)

    fun setSkeletonName(value: String) = setAtlasName(value)

    fun setSkinName(value: String) {
        skinName = value
        // Applied now if loaded; otherwise setObject applies the stored name.
        _spineObject?.skeleton?.setSkin(value)
    }

    fun setSkeletonFiles(value: Array<String>) {
        skeletonFiles = value
    }

    // The settings above as properties, as callers write them.

    var directory: String?
        get() = folder
        set(value) {
            folder = value
        }

    var atlasName: String?
        get() = _atlasName
        @JvmName("atlasNameSet") set(value) {
            _atlasName = value
        }

    var skeletonNames: Array<String>
        get() = skeletonFiles
        set(value) {
            skeletonFiles = value
        }

    var defaultAnimation: String?
        get() = _defaultAnimation
        @JvmName("defaultAnimationSet") set(value) {
            // Null is ignored, and the stored animation stays.
            if (value != null) setDefaultAnimation(value)
        }

    /**
     * The animation that plays, looping on track 0, once the object is there.
     */
    fun setDefaultAnimation(value: String) {
        _defaultAnimation = value
        _spineObject?.setAnimation(0, value, true)
    }

    fun setAnimation(name: String) = setDefaultAnimation(name)

    /**
     * Plays the object.
     */
    fun play() {
        isPlay = true
        // isPlay is set even before load, so setObject starts the object playing.
        _spineObject?.setPlaying(true)
    }

    /**
     * The ready dispatcher; asking for it starts the load.
     */
    fun getOnSkeletonReady(): EventDispatcher {
        load()
        return onSkeletonReady
    }

    /**
     * Runs the callback once the object is there: now, or when it has loaded.
     */
    fun whenLoaded(callback: () -> Unit) {
        if (isLoaded) {
            callback()
            return
        }
        // Queued callbacks later run in the order they were added.
        waiting.add(callback)
        load()
    }

    fun whenReady(callback: () -> Unit) = whenLoaded(callback)

    fun runWhenReady(callback: () -> Unit) = whenLoaded(callback)

    fun doWhenLoaded(callback: () -> Unit) = whenLoaded(callback)

    fun runLater(callback: () -> Unit) = whenLoaded(callback)

    /**
     * Loads the object, unless it is there or loading.
     */
    fun load() {
        // Returns early when the object is there, a load is running or the actor is disposed, so
        // repeated calls share one task.
        if (isLoaded || loadTask != null || isDisposed) return
        val landscape = landscapeView.landscape
        // Folder "trees" with no atlas name gives "<base>/trees.zip" and atlas "trees"; atlas
        // "sheep" with no folder gives "<base>/sheep.zip" and atlas "sheep".
        val task = SpineLoadTask(landscape.getRenderer(), landscape.getBasePath() + "/" + (folder ?: _atlasName) + ".zip",
            _atlasName ?: folder ?: "", skeletonFiles)
        loadTask = task
        task.setOnFinishCallbackFun { _: TaskEvent ->
            loadTask = null
            val obj = task.obj
            if (obj == null) {
                Log.error("SpineActor, load failed: ${task.error}")
            } else if (!isDisposed) {
                setObject(obj)
            }
        }
        task.start()
    }

    private fun setObject(obj: SpineObject) {
        _spineObject = obj
        // A loaded object takes the empty content's place: the actor's child, as a given one is.
        if (obj !== content) {
            // The object goes into the child list only if the old content was a child there.
            val shown = content.parent === this
            if (shown) removeChild(content)
            content = obj
            // Index 0 puts the object under any other children.
            if (shown) addChildAt(obj, 0)
        }
        skinName?.let { obj.skeleton.setSkin(it) }
        _defaultAnimation?.let { obj.setAnimation(0, it, true) }
        // The object follows the actor's play state as it is when the load ends.
        obj.setPlaying(isPlay)
        onLoaded?.invoke()
        onSkeletonReady.dispatch(this)
        // Runs over a copy, so the list is not changed while it is iterated; it is then cleared.
        for (callback in ArrayList(waiting)) callback()
        waiting.clear()
    }

    private var traceLine: PolyLine? = null

    /**
     * The line that traces the actor's way, when shown.
     */
    fun getTraceLine(): PolyLine? = traceLine

    fun setTraceLine(value: PolyLine?) {
        traceLine = value
    }

    /**
     * Places the content at the world position now, as the projector sees it, at the scale and
     * among the siblings of its depth.
     */
    fun updateTransform() {
        val projector = projector
        // Without a projector, the world coordinates are used as the screen position.
        x = projector?.projectX(worldX, worldZ) ?: worldX
        y = projector?.projectY(worldY, worldZ) ?: worldY
        reflectZ()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Being added to the stage starts the load.
        load()
    }

    override fun doPlayChange(isPlay: Boolean) {
        _spineObject?.setPlaying(isPlay)
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        // The object advances by the same delta as the actor.
        _spineObject?.update(deltaMs)
    }

    private var isObjectTaken = false

    /**
     * A given object taken out of the actor while it is shown is the taker's to dispose.
     */
    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        // Only a removal while the actor has a parent marks the object as taken.
        if (child === _spineObject && parent != null) isObjectTaken = true
    }

    override fun doDispose() {
        // Cancels a pending load, and queued callbacks are dropped without being run.
        loadTask?.cancel()
        waiting.clear()
        super.doDispose()
        // The object went with the content when the actor was shown.
        if (!isObjectTaken) _spineObject?.takeIf { !it.isDisposed }?.dispose()
    }
}
