/*
 * Measures display-object trees by recursion. HitTestable objects count as sized boxes from their
 * origin, other containers by the extents of their children. Each level's pivot and scale are
 * applied on the way up.
 */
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
        // HitTestable containers, empty containers and plain objects start at 0; e.g. children at
        // x 5 and -4 give -4, and with pivotX 10 and scaleX 2 the result is (-4 - 10) * 2 = -28.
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
     * The size of the object's content in its own space, from its origin to its content's far
     * corner, into p.
     */
    @JvmStatic
    fun getSize(dob: DisplayObject, p: Point2): Point2 {
        var right = 0f
        var bottom = 0f
        // Right and bottom start at 0, so results are never negative, and an object that is
        // neither container nor HitTestable measures 0 by 0.
        if (dob is HitTestable) {
            right = dob.width
            bottom = dob.height
        } else if (dob is DisplayObjectContainer) {
            for (child in dob.children) {
                val size = getSize(child, Point2())
                // A child's right edge is its x plus its own left offset plus its scaled size;
                // e.g. x 10, no pivot, scale 2 and width 5 reach 20.
                right = maxOf(right, child.x + getMinX(child) + size.x * child.scaleX)
                bottom = maxOf(bottom, child.y + getMinY(child) + size.y * child.scaleY)
            }
        }
        p.x = right
        p.y = bottom
        return p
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
