/*
 * Base node of a 2D display tree: each object keeps its own placement (x, y, pivot, rotation and
 * scale, or a custom matrix), alpha, visibility, enablement and clipping, and derives world values
 * from its parent chain. World transform, alpha, visibility and clip rectangle are cached behind
 * dirty flags. Setters only flag this object, and the getter recomputes on the next read after
 * pulling the parent's world value, so reads walk up toward the root. Stage membership goes
 * through stageRoot, which runs the add and remove hooks and fires lazily created events.
 * Coordinate helpers apply or invert the world matrix, and some borrow the stage's two scratch
 * points, so they need the object on a stage.
 */
package rs.lib.mp.pixi

import j6.Transform
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import p5.Log
import p5.Platform
import p5.Property
import rs.lib.mp.event.DispatchEvent
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.thread.TaskThread
import x5.ColorTransforms

abstract class DisplayObject  {
    /**
     * Read at construction, so Platform.threadController must be set before any display object is
     * created; checkNotNull throws IllegalStateException otherwise.
     */
    @JvmField
    protected val threadController = checkNotNull(Platform.threadController)
    fun getThreadController(): TaskThread = threadController

    /**
     * Routes through the x setter, so the EPS check and transform invalidation still apply.
     * yWrapper and alphaWrapper do the same for y and alpha, and the getXWrapper, getYWrapper and
     * getAlphaWrapper functions hand them out.
     */
    private val xWrapper = object : Property<Float> {
        override fun set(value: Float) {
            x = value
        }

        override fun get(): Float {
            return x
        }
    }

    private val yWrapper = object : Property<Float> {
        override fun set(value: Float) {
            y = value
        }

        override fun get(): Float {
            return y
        }
    }

    private val alphaWrapper = object : Property<Float> {
        override fun set(value: Float) {
            alpha = value
        }

        override fun get(): Float {
            return alpha
        }
    }

    @JvmField
    protected var isRenderable: Boolean = false

    @JvmField
    var name: String? = null

    @JvmField
    var data: Any? = null

    /**
     * Selects whose world matrix updateWorldTransform builds on: COORDINATE_SPACE_LOCAL (0) uses
     * the parent, and any other value uses the parent's parent, which must then exist.
     */
    var coordinateSpace = 0

    @JvmField
    var parent: DisplayObjectContainer? = null

    /**
     * When set, updateWorldTransform uses the identity in place of the parent's world matrix, and
     * updateWorldClipRect stops inheriting the parent's clip.
     */
    var toIgnoreParentWorldTransform = false

    open var distanceMeters = Float.NaN

    open var pseudoZ = Float.NaN

    /**
     * A plain stored value written by updateWorldEnabled, not derived lazily like the world
     * values.
     */
    open var isWorldEnabled: Boolean = true

    protected var isAddingToStage = false

    @JvmField
    protected var isFrameUpdateEnabled: Boolean = false

    private var _onAddedToStage: DispatchEvent? = null

    /**
     * Created on first read. Internal code fires through the nullable backing field, so an event
     * nobody has asked for costs no allocation. The other event getters below work the same way.
     */
    val onAddedToStage: DispatchEvent
        get() {
            var o = _onAddedToStage
            if (o == null) {
                o = DispatchEvent()
                _onAddedToStage = o
            }
            return o
        }

    private var _onRemovedFromStage: DispatchEvent? = null

    val onRemovedFromStage: DispatchEvent
        get() {
            var o = _onRemovedFromStage
            if (o == null) {
                o = DispatchEvent()
                _onRemovedFromStage = o
            }
            return o
        }

    private var _onAdded: EventDispatcher? = null

    val onAdded: EventDispatcher
        get() {
            var o = _onAdded
            if (o == null) {
                o = EventDispatcher()
                _onAdded = o
            }
            return o
        }

    private var _onRemoved: EventDispatcher? = null

    val onRemoved: EventDispatcher
        get() {
            var o = _onRemoved
            if (o == null) {
                o = EventDispatcher()
                _onRemoved = o
            }
            return o
        }

    private var _onMotion: EventDispatcher? = null

    val onMotion: EventDispatcher
        get() {
            var o = _onMotion
            if (o == null) {
                o = EventDispatcher()
                _onMotion = o
            }
            return o
        }

    private var _onWorldTransformChange: EventDispatcher? = null

    val onWorldTransformChange: EventDispatcher
        get() {
            var o = _onWorldTransformChange
            if (o == null) {
                o = EventDispatcher()
                _onWorldTransformChange = o
            }
            return o
        }

    var stage: Stage? = null

    open var stageRoot: Stage? = null
        set(value) {
            // Called before the equality check, so it runs even when the value is unchanged.
            threadController.start()
            if (stageRoot == value) return
            // On add, stageRoot and stage are set before doStageAdded and the event, and
            // isAddingToStage is true only while those two run. On removal the order is reversed:
            // the event and doStageRemoved run while stage is still set, and both fields are
            // cleared last.
            if (value != null) {
                field = value
                stage = value
                isAddingToStage = true
                doStageAdded()
                _onAddedToStage?.fire()
                isAddingToStage = false
            } else {
                _onRemovedFromStage?.fire()
                doStageRemoved()
                field = null
                stage = null
            }
        }

    open var isDisposed: Boolean = false
        protected set

    var isInteractive: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            doSetInteractive(value)
        }

    var isHit: Boolean = false

    @JvmField
    var buttonMode = false

    open var alpha: Float = 1f
        set(value) {
            // NaN is logged but not rejected: abs(NaN - field) < EPS is false, so the NaN is
            // stored and worldAlpha is flagged.
            if (value.isNaN()) Log.error("NaN alpha")
            if (abs(value - field) < EPS) return
            field = value
            invalidateWorldAlpha()
        }

    open var color: Int = 0
        set(value) {
            if (field == value) return
            field = value
            // Color and multColor both overwrite all eight slots of the same array. Here slots 0–2
            // are zeroed, the components Transform gives for value go to slots 4–6, slot 3 is 1
            // and slot 7 is 0.
            val a = requestColorTransform()
            val t = Transform(value)
            a[0] = 0f
            a[1] = 0f
            a[2] = 0f
            a[3] = 1f
            a[4] = t.rgb[0]
            a[5] = t.rgb[1]
            a[6] = t.rgb[2]
            a[7] = 0f
            updateColorTransform()
        }

    open var multColor: Int = 0xffffff
        set(value) {
            if (field == value) return
            field = value
            // The mirror of color: the components go to slots 0–2 and slots 4–7 are zeroed.
            // Setting multColor after color therefore discards what color wrote, and the reverse
            // holds too.
            val a = requestColorTransform()
            val t = Transform(value)
            a[0] = t.rgb[0]
            a[1] = t.rgb[1]
            a[2] = t.rgb[2]
            a[3] = 1f
            a[4] = 0f
            a[5] = 0f
            a[6] = 0f
            a[7] = 0f
            updateColorTransform()
        }

    open var isEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // Only this object's isWorldEnabled is recomputed, from the parent's stored
            // isWorldEnabled, which is not refreshed here.
            updateWorldEnabled()
        }

    open var x: Float = 0f
        set(value) {
            // EPS is tiny: near magnitude 1, neighbouring floats differ by about 1.2e-7, so in
            // practice only an identical value is skipped. The comparison uses the x getter, which
            // a subclass may override.
            if (abs(value - x) < EPS) return
            field = value
            invalidateTransform()
        }

    open var y: Float = 0f
        set(value) {
            if (abs(value - y) < EPS) return
            field = value
            invalidateTransform()
        }

    var pivotX: Float = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }

    var pivotY: Float = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }

    var rotation: Float = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }

    open var scaleX: Float = 1f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }

    open var scaleY: Float = 1f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }

    /**
     * Writes both axes, but the getter reports scaleX only, so after scaleX = 2 and scaleY = 3 it
     * returns 2.
     */
    open var scale: Float
        set(value) {
            scaleX = value
            scaleY = value
        }
        get() = scaleX

    open var isVisible: Boolean = true
        set(value) {
            // Only this object is flagged; isWorldVisible recomputes from the parent on its next
            // read.
            if (isVisible == value) return
            field = value
            invalidateWorldVisible()
        }

    var customTransform: FloatArray? = null
        set(value) {
            // Invalidates even when the same array is assigned again. After editing the array in
            // place, reassigning it or calling customTransformUpdated makes the next
            // worldTransform read pick up the change. Only the first six entries are read.
            field = value
            customTransformUpdated()
        }

    protected open fun doSetInteractive(value: Boolean) {
        // override to enable/disable interaction logic
    }

    fun customTransformUpdated() {
        invalidateTransform()
    }

    private fun invalidateTransform() {
        invalidateWorldTransform(false)
    }

    @JvmField
    protected var isColorTransformInvalid = false

    @JvmField
    protected var _colorTransform: FloatArray? = null

    open var compositeColorTransform: FloatArray? = null
        protected set

    /**
     * Creates the array through ColorTransforms.create on the first call and returns the same
     * instance afterwards; color, multColor and setColorLight write into it directly.
     */
    fun requestColorTransform(): FloatArray {
        if (_colorTransform == null) {
            _colorTransform = ColorTransforms.create()
        }
        return checkNotNull(_colorTransform)
    }

    fun setColorTransform(colorTransform: FloatArray?) {
        // Null drops this object's array. Otherwise the given array is passed to
        // ColorTransforms.copy with this object's array, which is created first if needed.
        // updateColorTransform runs in both cases.
        if (colorTransform == null) {
            _colorTransform = null
        }
        else {
            if (_colorTransform == null) {
                _colorTransform = ColorTransforms.create()
            }
            ColorTransforms.copy(colorTransform, _colorTransform!!)
        }
        updateColorTransform()
    }

    fun setColorLight(color: Int) {
        ColorTransforms.light(requestColorTransform(), color)
        updateColorTransform()
    }

    fun applyColorTransform() {
        updateColorTransform()
    }

    /**
     * A no-op here; every color change above ends in this call, for subclasses to act on.
     */
    open fun updateColorTransform() {
    }

    fun getColorTransform(): FloatArray? {
        return _colorTransform
    }

    open fun invalidateColorTransform() {
        isColorTransformInvalid = true
    }

    /**
     * Maps the global point into local space with the inverse of the world matrix and defers to
     * hitTest. Example: a = d = 2, b = c = 0, tx = 10 and ty = 0 give id = 1/4, so global (14, 6)
     * becomes local ((28 - 20) / 4, 12 / 4) = (2, 3).
     */
    open fun globalHitTest(globalX: Float, globalY: Float): Boolean {
        if (!isVisible) return false
        val matrix = worldTransform

        val a = matrix[0]
        val b = matrix[1]
        val tx = matrix[2]
        val c = matrix[3]
        val d = matrix[4]
        val ty = matrix[5]

        // Determinant of the 2x2 linear part. A zero scale makes it 0, and the division then
        // yields non-finite coordinates.
        val id = 1 / (a * d + c * -b)

        return hitTest(d * id * globalX + -b * id * globalY + (b * ty - d * tx) * id, a * id * globalY + -c * id * globalX + (-ty * a + c * tx) * id)
    }

    @JvmField
    var mask: DisplayObject? = null

    /**
     * Derived lazily: a read while flagged first recomputes from the parent chain. A value set
     * directly is overwritten by the next recompute.
     */
    var isWorldVisible = true
        get() {
            if (isWorldVisibleInvalid) {
                updateWorldVisible()
            }
            return field
        }
        set

    private fun updateWorldVisible() {

        val thisParent = parent

        if (!isWorldVisibleInvalid) return

        // Visible only when this object and every ancestor are visible. The parent's getter
        // recurses up until it reaches a valid cache or the root.
        if (thisParent != null) {
            this.isWorldVisible = isVisible && thisParent.isWorldVisible
        }
        else {
            this.isWorldVisible = isVisible
        }

        isWorldVisibleInvalid = false
    }

    var clipRect: Rectangle? = null
        set(value) {
            if (field == value ) return
            field = value
            invalidateWorldClipRect()
        }

    var hitRect: Rectangle? = null
        set(value) {
            field = value
            doAfterHitRectChange()
        }

    /**
     * A rectangle of zero area means no clipping, and a negative width or height means everything
     * is clipped.
     */
    val worldClipRect: Rectangle
        get() {
            if (isWorldClipRectInvalid) {
                updateWorldClipRect()
            }
            return _worldClipRect
        }

    /**
     * Reused on every recompute, so worldClipRect returns this same instance each time, and
     * callers that hold it see later changes.
     */
    private val _worldClipRect = Rectangle(0f, 0f, 0f, 0f)

    @JvmField
    protected var isWorldClipRectInvalid = true

    /**
     * Without a parent nothing is written: a root keeps the rectangle it already holds, the
     * initial zero-area one, and only the flag is cleared.
     */
    private fun updateWorldClipRect() {
        if (!isWorldClipRectInvalid) return

        val thisParent = parent
        val thisClipRect = clipRect

        if (thisParent != null) {
            val parentWorldClipRect = thisParent.worldClipRect

            // A parent clip area of 0 means "no clip", not "clip everything". In that case only
            // this object's own clip rectangle, if any, is used. An empty parent clip (negative
            // width or height) is passed on, so that it clips everything below it too.
            if (parentWorldClipRect.area != 0f && !toIgnoreParentWorldTransform) {
                if (thisClipRect == null) {
                    _worldClipRect.x = parentWorldClipRect.x
                    _worldClipRect.y = parentWorldClipRect.y
                    _worldClipRect.width = parentWorldClipRect.width
                    _worldClipRect.height = parentWorldClipRect.height
                }
                else {
                    // Needs the object on a stage, since rectLocalToGlobal borrows the stage's
                    // scratch points. Example: parent (0, 0, 100, 100) and own global (50, 50,
                    // 100, 100) give x1 = y1 = 50 and x2 = y2 = 100, so (50, 50, 50, 50).
                    // Rectangles that don't overlap end with a negative width or height.
                    rectLocalToGlobal(thisClipRect, _worldClipRect)
                    val x1 = max(parentWorldClipRect.x, _worldClipRect.x)
                    val y1 = max(parentWorldClipRect.y, _worldClipRect.y)
                    val x2 = min(parentWorldClipRect.x + parentWorldClipRect.width, _worldClipRect.x + _worldClipRect.width)
                    val y2 = min(parentWorldClipRect.y + parentWorldClipRect.height, _worldClipRect.y + _worldClipRect.height)

                    _worldClipRect.x = x1
                    _worldClipRect.y = y1
                    _worldClipRect.width = x2 - x1
                    _worldClipRect.height = y2 - y1
                }
            }
            else {
                if (thisClipRect != null) {
                    rectLocalToGlobal(thisClipRect, _worldClipRect)
                }
                else {
                    _worldClipRect.x = 0f
                    _worldClipRect.y = 0f
                    _worldClipRect.width = 0f
                    _worldClipRect.height = 0f
                }
            }

        }
        isWorldClipRectInvalid = false
    }

    protected var isWorldVisibleInvalid: Boolean = true

    /**
     * Row-major 3x3: entries 0–2 are a, b and tx, entries 3–5 are c, d and ty, so global x = a*x +
     * b*y + tx and global y = c*x + d*y + ty. Entries 6–8 are written only in the root branch, as
     * 0, 0, 1.
     */
    val worldTransform: FloatArray
        get() {
            if (isWorldTransformInvalid) {
                updateWorldTransform()
            }
            return _worldTransform
        }

    protected open fun updateWorldTransform() {
        val parent = this.parent
        // An object without a parent gets the identity, whatever its own x, y, scale or rotation.
        // This branch returns before the flag is cleared and before onWorldTransformChange fires,
        // so every read recomputes it.
        if (parent == null) {
            _worldTransform[0] = 1f
            _worldTransform[1] = 0f
            _worldTransform[2] = 0f
            _worldTransform[3] = 0f
            _worldTransform[4] = 1f
            _worldTransform[5] = 0f
            _worldTransform[6] = 0f
            _worldTransform[7] = 0f
            _worldTransform[8] = 1f
            return
        }

        // Non-local spaces skip to the grandparent; checkNotNull throws IllegalStateException if
        // it is missing.
        val thisParent: DisplayObject? = if (coordinateSpace == COORDINATE_SPACE_LOCAL) parent else parent.parent

        checkNotNull(thisParent)

        // Reading the parent's worldTransform refreshes it first if it is flagged, so one read
        // updates the whole flagged chain from the top down.
        val parentWorldTransform = thisParent.worldTransform

        var a: Float
        var b: Float
        var tx: Float
        var c: Float
        var d: Float
        var ty: Float

        a = parentWorldTransform[0]
        b = parentWorldTransform[1]
        tx = parentWorldTransform[2]
        c = parentWorldTransform[3]
        d = parentWorldTransform[4]
        ty = parentWorldTransform[5]

        if (toIgnoreParentWorldTransform) {
            b = 0f
            c = 0f
            a = 1f
            d = 1f
            tx = 0f
            ty = 0f
        }

        // make matrix
        var m00: Float
        var m01: Float
        var m02: Float
        var m10: Float
        var m11: Float
        var m12: Float

        val customTransform = customTransform
        // A custom matrix replaces x, y, pivot, rotation and scale entirely.
        if (customTransform != null) {
            m00 = customTransform[0]
            m01 = customTransform[1]
            m02 = customTransform[2]
            m10 = customTransform[3]
            m11 = customTransform[4]
            m12 = customTransform[5]
        }
        else {
            val s: Float
            val cs: Float

            // Rotation is in radians, as sin and cos take it; a rotation of 0 skips the trig
            // calls.
            if (rotation != 0f) {
                s = sin(rotation.toDouble()).toFloat()
                cs = cos(rotation.toDouble()).toFloat()
            }
            else {
                s = 0f
                cs = 1f
            }

            m00 = cs * scaleX
            m01 = -s * scaleY
            // The translation is chosen so the pivot point lands on (x, y) in the parent. Example:
            // pivotX = 5, scaleX = 2, no rotation and x = 100 give m02 = 100 - 10 = 90, and local
            // 5 maps to 2*5 + 90 = 100.
            m02 = x - pivotX * m00 - pivotY * m01
            m10 = s * scaleX
            m11 = cs * scaleY
            m12 = y - pivotY * m11 - pivotX * m10
        }

        // apply parent transform and set
        _worldTransform[0] = a * m00 + b * m10
        _worldTransform[1] = a * m01 + b * m11
        _worldTransform[2] = a * m02 + b * m12 + tx
        _worldTransform[3] = c * m00 + d * m10
        _worldTransform[4] = c * m01 + d * m11
        _worldTransform[5] = c * m02 + d * m12 + ty

        isWorldTransformInvalid = false

        // Listeners are told on every recompute, whether or not the values changed.
        _onWorldTransformChange?.dispatch(null)
    }

    @JvmField
    protected var isWorldTransformInvalid = true

    /**
     * Like _worldClipRect, one array reused on every recompute, so worldTransform always returns
     * this same instance.
     */
    @JvmField
    protected val _worldTransform = MatrixUtil.create()

    val worldAlpha: Float
        get() {
            if (isWorldAlphaInvalid) {
                updateWorldAlpha()
            }
            return _worldAlpha
        }

    private var _worldAlpha = 1F

    protected fun updateWorldAlpha() {
        val thisParent = parent
        // Multiplies alpha down the parent chain: 0.5 under a parent whose worldAlpha is 0.8 gives
        // 0.4.
        if (!isWorldAlphaInvalid) return
        if (thisParent != null) {
            _worldAlpha = alpha * thisParent.worldAlpha
        }
        else {
            _worldAlpha = alpha
        }
        isWorldAlphaInvalid = false
    }

    @JvmField
    protected var isWorldAlphaInvalid = true

    open fun updateWorldEnabled() {
        parent?.let {
            isWorldEnabled = isEnabled && it.isWorldEnabled
        } ?: run {
            isWorldEnabled = isEnabled
        }
    }

    val isOnStage: Boolean get() = stage != null

    open fun invalidateWorldClipRect() {
        isWorldClipRectInvalid = true
    }

    open fun invalidateWorldVisible() {
        isWorldVisibleInvalid = true
    }

    open fun invalidateWorldAlpha() {
        isWorldAlphaInvalid = true
    }

    /**
     * Both caches are flagged because the world clip rectangle is mapped through the world matrix.
     * Only this object is flagged here; children are not touched.
     */
    open fun invalidateWorldTransform(inheritFromParent: Boolean) {
        isWorldTransformInvalid = true
        isWorldClipRectInvalid = true
    }

    open fun dispose() {
        // A second call logs and detaches from the parent again, but it does not run doDispose
        // again.
        if (isDisposed) {
            Log.error("DisplayObject() Attempt to dispose for the second time, name=" + name)
            val _parent = parent
            if (_parent != null) _parent.removeChild(this)
            return
        }

        // Set before doDispose, so overrides already see isDisposed as true; the parent's
        // removeChild runs after the cleanup.
        isDisposed = true

        doDispose()

        val _parent = parent
        if (_parent != null) _parent.removeChild(this)
    }

    protected open fun doDispose() {
        // override
    }

    open fun wantHitTest(): Boolean {
        return hitRect != null
    }

    /**
     * Takes local coordinates and returns false when there is no hitRect.
     */
    open fun hitTest(x: Float, y: Float): Boolean {
        return hitRect?.contains(x, y) == true
    }

    fun getXWrapper(): Property<Float> = xWrapper

    fun getYWrapper(): Property<Float> = yWrapper

    fun getAlphaWrapper(): Property<Float> = alphaWrapper

    protected open fun doAfterHitRectChange() {
        // override custom doAfterHitRectChange
    }

    fun afterAdded() {
        // The subclass hook runs first and listeners second; afterRemoved and motion follow the
        // same order.
        doAdded()
        _onAdded?.dispatch(null)
    }

    fun afterRemoved() {
        doRemoved()
        _onRemoved?.dispatch(null)
    }

    open fun frameUpdate(time: Long) {
        // Runs on every frame, even while frame updates are off; doFrameUpdate runs only while
        // isFrameUpdateEnabled is true.
        threadController.start()
        if (isFrameUpdateEnabled) {
            doFrameUpdate()
        }
    }

    protected open fun doFrameUpdate() {
        // override
    }

    protected open fun doAdded() {
        // override customizable method
    }

    protected open fun doRemoved() {
        // override customizable method
    }

    protected open fun doStageAdded() {
        // override customizable method
    }

    protected open fun doStageRemoved() {
        // override customizable method
    }

    open fun dragged() {
        // override customizable method
    }

    fun motion(e: InputEvent) {
        doMotion(e)
        _onMotion?.dispatch(e)
    }

    protected open fun doMotion(e: InputEvent) {
        // override customizable method
    }

    fun requireStage(): Stage {
        // Throws IllegalStateException with "stage missing" when the object is not on a stage.
        check(stage != null) { "stage missing" }
        return stage!!
    }

    fun requireParent(): DisplayObjectContainer {
        return checkNotNull(parent)
    }

    fun globalToLocal(source: Point2): Point2 {
        return globalToLocal(source, null)
    }

    /**
     * With dst null, a new Point2 is returned; otherwise dst is filled and returned.
     */
    fun globalToLocal(source: Point2, dst: Point2? = null): Point2 {
        var result = dst
        if (result == null) result = Point2(0f, 0f)

        val m00 = worldTransform[0]
        val m10 = worldTransform[3]
        val m01 = worldTransform[1]
        val m11 = worldTransform[4]
        val m02 = worldTransform[2]
        val m12 = worldTransform[5]

        // Both source coordinates are read before anything is written, so source and dst may be
        // the same Point2, which the distance and rect helpers rely on.
        val globalX = source.x
        val globalY = source.y

        // Closed-form solve of the two affine equations using the full determinant of the linear
        // part, as globalHitTest does, so rotated objects convert correctly.
        val det = m00 * m11 - m01 * m10
        val dx = globalX - m02
        val dy = globalY - m12
        val localY = (m00 * dy - m10 * dx) / det
        // Both coordinates are computed independently from the translated global point.
        val localX = (m11 * dx - m01 * dy) / det

        result.x = localX
        result.y = localY

        return result
    }

    fun localToGlobal(source: Point2): Point2 {
        return localToGlobal(source, null)
    }

    fun localToGlobal(source: Point2, dst: Point2? = null): Point2 {
        var result = dst
        if (result == null) result = Point2(0f, 0f)

        val m00 = worldTransform[0]
        val m10 = worldTransform[3]
        val m01 = worldTransform[1]
        val m11 = worldTransform[4]
        val m02 = worldTransform[2]
        val m12 = worldTransform[5]

        // Both inputs are read before dst is written, so source and dst may be the same Point2.
        val localX = source.x
        val localY = source.y

        val globalX = m00 * localX + m01 * localY + m02
        val globalY = m11 * localY + m10 * localX + m12

        result.x = globalX
        result.y = globalY

        return result
    }

    /**
     * Maps global (0, 0) and (distance, 0) and returns the difference in local x, so under a world
     * scale of 2 a global 10 becomes 5. It overwrites the stage's tempPoint1 and tempPoint2 and
     * drops any y component that rotation introduces.
     */
    fun distanceGlobalToLocal(distance: Float): Float {
        val localPoint1 = requireStage().tempPoint1
        localPoint1.x = 0f
        localPoint1.y = 0f

        val localPoint2 = requireStage().tempPoint2
        localPoint2.x = distance
        localPoint2.y = 0f

        globalToLocal(localPoint1, localPoint1)
        globalToLocal(localPoint2, localPoint2)

        return localPoint2.x - localPoint1.x
    }

    /**
     * The reverse direction: under a world scale of 2, a local 10 becomes 20. The stage
     * requirement and the scratch points are the same.
     */
    fun distanceLocalToGlobal(distance: Float): Float {
        val globalPoint1 = requireStage().tempPoint1
        globalPoint1.x = 0f
        globalPoint1.y = 0f

        val globalPoint2 = requireStage().tempPoint2
        globalPoint2.x = distance
        globalPoint2.y = 0f

        localToGlobal(globalPoint1, globalPoint1)
        localToGlobal(globalPoint2, globalPoint2)

        return globalPoint2.x - globalPoint1.x
    }

    /**
     * Maps only the two given corners and does not reorder them, so under a mirrored transform the
     * width or height comes out negative. It allocates its own points and works without a stage.
     */
    fun rectGlobalToLocal(src: Rectangle,dst: Rectangle? = null): Rectangle {
        val corner1 = Point2(src.x, src.y)
        val corner2 = Point2(src.x + src.width, src.y + src.height)

        // transfer to local space
        globalToLocal(corner1, corner1)
        globalToLocal(corner2, corner2)

        if (dst == null) {
            return Rectangle(corner1.x, corner1.y, corner2.x - corner1.x, corner2.y - corner1.y)
        }
        else {
            dst.x = corner1.x
            dst.y = corner1.y
            dst.width = corner2.x - corner1.x
            dst.height = corner2.y - corner1.y
            return dst
        }
    }

    /**
     * Borrows the stage's scratch points, so it needs a stage and overwrites tempPoint1 and
     * tempPoint2. The mapped corners are sorted per axis, so width and height are never negative.
     * Under rotation the result is the box spanned by only the two mapped corners.
     */
    fun rectLocalToGlobal(src: Rectangle,dst: Rectangle? = null): Rectangle {
        val corner1 = requireStage().tempPoint1
        val corner2 = requireStage().tempPoint2

        corner1.x = src.x
        corner1.y = src.y

        corner2.x = src.x + src.width
        corner2.y = src.y + src.height

        // transfer to global space
        localToGlobal(corner1, corner1)
        localToGlobal(corner2, corner2)

        var x1 = 0f
        var y1 = 0f
        var x2 = 0f
        var y2 = 0f

        if (corner1.x < corner2.x) {
            x1 = corner1.x
            x2 = corner2.x
        }
        else {
            x1 = corner2.x
            x2 = corner1.x
        }

        if (corner1.y < corner2.y) {
            y1 = corner1.y
            y2 = corner2.y
        }
        else {
            y1 = corner2.y
            y2 = corner1.y
        }

        if (dst == null) {
            return Rectangle(x1, y1, x2 - x1, y2 - y1)
        }
        else {
            dst.x = x1
            dst.y = y1
            dst.width = x2 - x1
            dst.height = y2 - y1
            return dst
        }

    }

    // The accessor forms of the properties above, which many callers use; Kotlin can't call a
    // property's own accessors by name, so each is a final function under another JVM name.
    @JvmName("getXFn") fun getX(): Float = x
    @JvmName("setXFn") fun setX(value: Float) { x = value }
    @JvmName("getYFn") fun getY(): Float = y
    @JvmName("setYFn") fun setY(value: Float) { y = value }
    @JvmName("setAlphaFn") fun setAlpha(value: Float) { alpha = value }
    @JvmName("isVisibleFn") fun isVisible(): Boolean = isVisible
    @JvmName("setVisibleFn") fun setVisible(value: Boolean) { isVisible = value }

    /**
     * The same flag as [isVisible].
     */
    var visible: Boolean
        @JvmName("getVisibleProperty") get() = isVisible
        @JvmName("setVisibleProperty") set(value) { isVisible = value }

    @JvmName("getScaleFn") fun getScale(): Float = scale
    @JvmName("setScaleFn") fun setScale(value: Float) { scale = value }
    @JvmName("getScaleXFn") fun getScaleX(): Float = scaleX
    @JvmName("setScaleXFn") fun setScaleX(value: Float) { scaleX = value }
    @JvmName("getScaleYFn") fun getScaleY(): Float = scaleY
    @JvmName("setScaleYFn") fun setScaleY(value: Float) { scaleY = value }
    @JvmName("setRotationFn") fun setRotation(value: Float) { rotation = value }
    @JvmName("setPivotXFn") fun setPivotX(value: Float) { pivotX = value }
    @JvmName("getPivotYFn") fun getPivotY(): Float = pivotY
    @JvmName("setPivotYFn") fun setPivotY(value: Float) { pivotY = value }
    @JvmName("getColorFn") fun getColor(): Int = color
    @JvmName("setColorFn") fun setColor(value: Int) { color = value }
    @JvmName("setMultColorFn") fun setMultColor(value: Int) { multColor = value }
    @JvmName("isInteractiveFn") fun isInteractive(): Boolean = isInteractive
    @JvmName("setInteractiveFn") fun setInteractive(value: Boolean) { isInteractive = value }
    @JvmName("isHitFn") fun isHit(): Boolean = isHit
    @JvmName("setHitFn") fun setHit(value: Boolean) { isHit = value }
    @JvmName("isEnabledFn") fun isEnabled(): Boolean = isEnabled
    @JvmName("setEnabledFn") fun setEnabled(value: Boolean) { isEnabled = value }
    @JvmName("isOnStageFn") fun isOnStage(): Boolean = isOnStage
    @JvmName("isWorldVisibleFn") fun isWorldVisible(): Boolean = isWorldVisible
    @JvmName("isDisposedFn") fun isDisposed(): Boolean = isDisposed
    @JvmName("getStageFn") fun getStage(): Stage? = stage
    /**
     * Changes stage only; unlike setStageRoot, it runs no hooks and fires no events.
     */
    @JvmName("setStageFn") fun setStage(value: Stage?) { stage = value }
    @JvmName("getStageRootFn") fun getStageRoot(): Stage? = stageRoot
    @JvmName("setStageRootFn") fun setStageRoot(value: Stage?) { stageRoot = value }
    @JvmName("getCompositeColorTransformFn") fun getCompositeColorTransform(): FloatArray? = compositeColorTransform
    /**
     * Public path to a setter that is otherwise protected.
     */
    @JvmName("setCompositeColorTransformFn") fun setCompositeColorTransform(value: FloatArray?) { compositeColorTransform = value }
    @JvmName("getOnAddedToStageFn") fun getOnAddedToStage(): DispatchEvent = onAddedToStage
    @JvmName("getOnRemovedFromStageFn") fun getOnRemovedFromStage(): DispatchEvent = onRemovedFromStage
    @JvmName("getOnMotionFn") fun getOnMotion(): EventDispatcher = onMotion
    @JvmName("getClipRectFn") fun getClipRect(): Rectangle? = clipRect
    @JvmName("setClipRectFn") fun setClipRect(value: Rectangle?) { clipRect = value }
    @JvmName("getHitRectFn") fun getHitRect(): Rectangle? = hitRect
    @JvmName("setHitRectFn") fun setHitRect(value: Rectangle?) { hitRect = value }
    @JvmName("setDistanceMetersFn") fun setDistanceMeters(value: Float) { distanceMeters = value }
    @JvmName("setCoordinateSpaceFn") fun setCoordinateSpace(value: Int) { coordinateSpace = value }

    companion object {
        const val COORDINATE_SPACE_LOCAL = 0
        const val COORDINATE_SPACE_PARENT = 1

        /**
         * The equality threshold used by the float setters above.
         */
        const val EPS = 0.00000001f
    }

}
