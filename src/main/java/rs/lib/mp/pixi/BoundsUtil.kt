package rs.lib.mp.pixi

/**
 * Extents of display objects in their parent's space, relative to their position.
 */
object BoundsUtil {
    /**
     * How far left of its x the object's content begins: sized objects begin at their origin,
     * containers at their leftmost child; the pivot and scale apply.
     */
    @JvmStatic
    fun getMinX(dob: DisplayObject): Float {
        val contentMinX = if (dob is DisplayObjectContainer && dob !is HitTestable && dob.children.isNotEmpty()) {
            dob.children.minOf { it.x + getMinX(it) }
        } else 0f
        return (contentMinX - dob.pivotX) * dob.scaleX
    }

    @JvmStatic
    fun getMinY(dob: DisplayObject): Float {
        val contentMinY = if (dob is DisplayObjectContainer && dob !is HitTestable && dob.children.isNotEmpty()) {
            dob.children.minOf { it.y + getMinY(it) }
        } else 0f
        return (contentMinY - dob.pivotY) * dob.scaleY
    }

    /**
     * Sets the object's colour transform; no object is left alone.
     */
    @JvmStatic
    fun setColorTransform(dob: DisplayObject?, ct: FloatArray) {
        dob?.setColorTransform(ct)
    }

    /**
     * The object's height in its parent's space.
     */
    @JvmStatic
    fun heightOf(dob: DisplayObject): Float = if (dob is HitTestable) dob.height * dob.scaleY else 0f

    /**
     * Sets [bounds] to the area from the origin of the given size.
     */
    @JvmStatic
    fun layout(bounds: Rectangle, width: Float, height: Float) {
        bounds.x = 0f
        bounds.y = 0f
        bounds.width = width
        bounds.height = height
    }
}
