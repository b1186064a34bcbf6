/*
 * Wraps the display object of one fir branch. Setting rotation in degrees sets the object's
 * rotation in radians, and stopping play resets it to 0. The snow children are found once in init
 * by their name prefix, and their visibility is set then. updateLight later colours them with the
 * snow transform and everything else with the branch light.
 */
package yo.lib.gl.effect.fir

import rs.lib.mp.pixi.BoundsUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.PI
import kotlin.random.Random

/**
 * A branch of a [Fir] that sways on its own: the fir moves its [phase] at its [speed] and sets its
 * [rotation] (degrees); its children named "snow..." show when [visible] (snow lies on the fir).
 * Stopped, it comes to rest.
 */
class FirSpray(private val fir: Fir, private val dob: DisplayObject, visible: Boolean) {
    var speed = 1f
    var amplitude = 1f

    /**
     * Where the branch is in its sway, in radians; each starts at its own.
     */
    var phase = (Random.nextFloat() * 2 * PI).toFloat()

    var rotation = 0f
        set(value) {
            field = value
            // For example, 90 degrees gives π/2, about 1.571 radians, on the display object.
            dob.rotation = (value * PI / 180).toFloat()
        }

    var isPlay = false
        set(value) {
            field = value
            // Going through the rotation setter also puts the display object back to 0 radians.
            if (!value) rotation = 0f
        }

    private val snows = ArrayList<DisplayObject>()

    init {
        if (dob is DisplayObjectContainer) {
            for (child in dob.children) {
                if (child.name?.startsWith("snow") == true) {
                    child.visible = visible
                    snows.add(child)
                }
            }
        }
    }

    /**
     * The branch takes the light, its snow the snow's light.
     */
    fun updateLight(light: FloatArray, snowLight: FloatArray, garlandLight: FloatArray, isOpengl: Boolean) {
        // Without snow children, the whole object takes the branch light in one call.
        if (dob is DisplayObjectContainer && snows.isNotEmpty()) {
            for (child in dob.children) {
                BoundsUtil.setColorTransform(child, if (child in snows) snowLight else light)
            }
        } else {
            BoundsUtil.setColorTransform(dob, light)
        }
    }

    fun dispose() {
        // Dispose only puts the rotation back to rest.
        rotation = 0f
    }

    override fun toString(): String = "FirSpray(${dob.name} of $fir)"
}
