/*
 * An actor that copies its projector and ticker from the landscape view once, at construction. It
 * exposes the base class's getters and setters as Kotlin properties, and the JvmName renames keep
 * the generated accessors from clashing with the existing getX and setX methods on the JVM.
 * distanceMeters uses NaN to mean unset and then reports worldZ.
 */
package yo.lib.mp.gl.landscape.actor

import landscape.LandscapeContext
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject

/**
 * An actor of a landscape: placed by the view's projector, ticked by the landscape's ticker.
 */
open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    val context: LandscapeContext get() = landscapeView.context

    init {
        // Copied once here; assigning these on the actor later does not change the view.
        projector = landscapeView.getProjector()
        ticker = landscapeView.context.ticker
    }

    /**
     * The x on screen; with a projector it differs from worldX.
     */
    var screenX: Float
        /**
         * Both accessors just forward to getScreenX and setScreenX, so the two stay the same
         * value.
         */
        @JvmName("screenXProperty") get() = getScreenX()
        @JvmName("screenXPropertySet") set(value) = setScreenX(value)

    /**
     * How far the actor is from the viewer, in metres: its depth in the world, unless set.
     */
    override var distanceMeters: Float = Float.NaN
        get() = if (field.isNaN()) worldZ else field

    var screenY: Float
        @JvmName("screenYProperty") get() = getScreenY()
        @JvmName("screenYPropertySet") set(value) = setScreenY(value)

    /**
     * The scale of the content for the actor's depth.
     */
    val dobScale: Float
        /**
         * Read only; it comes from getDobScale on every access.
         */
        @JvmName("dobScaleProperty") get() = getDobScale()

    var zOrderUpdateEnabled: Boolean
        @JvmName("zOrderUpdateEnabledProperty") get() = isZOrderUpdateEnabled
        @JvmName("zOrderUpdateEnabledPropertySet") set(value) {
            isZOrderUpdateEnabled = value
        }

    var interactive: Boolean
        @JvmName("interactiveProperty") get() = isInteractive
        @JvmName("interactivePropertySet") set(value) {
            isInteractive = value
        }
}
