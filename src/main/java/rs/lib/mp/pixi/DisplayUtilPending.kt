package rs.lib.mp.pixi

/**
 * TEMPORARY: the one member of the first commit's DisplayUtil (rs/lib/mp/pixi/DisplayUtil.kt)
 * that the time bar calls, until that file comes into the build with the landscape framework
 * (it needs rs.lib.mp.gl.actor.Actor). Delete this file then.
 */
object DisplayUtil {
    fun setSize(d: DisplayObject?, width: Float, height: Float) {
        if (d is HitTestable) d.setSize(width, height)
    }
}
