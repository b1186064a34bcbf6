/*
 * Draws a beacon as a lamp image with a ray image beneath it and animates both through tick. Each
 * tick advances angle, whose setter passes it to Ray to reshape the ray quad. It also derives
 * intensity from the angle, which applyColor folds into the lamp's colour through the shared stage
 * matrix, while the ray keeps the raw colorTransform.
 */
package lamp

import color.computeColorTransform
import color.newColorTransform
import p5.Debug
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureImage
import kotlin.math.PI
import kotlin.math.cos

class BeaconLight(private val lampImage: TextureImage, private val rayImage: TextureImage) : DisplayObjectContainer() {
    companion object {
    }

    var angle: Float = 0.0F
        set(value) {
            field = value
            rayRotator.setAngle(value)
        }

    var speed = 1.7f

    @JvmField
    var colorTransform = newColorTransform()

    private var intensity: Float = 1f

    private val rayRotator = Ray(rayImage)



    init {
        isInteractive = false
        addChild(rayImage)
        rayRotator.setAngle(angle)
        addChild(rayImage)
        // Added last, the lamp sits above the ray in the child list.
        addChild(lampImage)

    }

    override fun doDispose() {
    }

    private fun applyColor() {
        val matrix = Stage.instance.vectorL
        computeColorTransform(colorTransform, intensity, false, matrix)
        lampImage.colorTransform = matrix
        rayImage.colorTransform = colorTransform
    }

    fun refresh() {
        applyColor()
    }

    fun setRayRadius(radius: Float) {
        rayRotator.setRadius(radius)
    }

    fun setRayScale(scale: Float) {
        rayRotator.setScale(scale)
    }

    fun setVectorScale(value: Float) {
        setRayScale(value)
    }

    fun setRayLength(value: Float) {
        setRayRadius(value)
    }

    fun setRotationSpeed(value: Float) {
        speed = value
    }

    fun tick(dt: Long) {
        // The step is speed*dt/20 divided by Debug.timeScale; speed 1.7, dt 20 and time scale 1
        // add 1.7 degrees. Past 360 the angle restarts at 0 instead of keeping the overshoot.
        var angle = this.angle + speed * dt / 20 / Debug.timeScale
        angle = if (angle > 360) 0f else angle

        this.angle = angle
        intensity = 0f
        // From 90 to 270 degrees intensity stays 0; elsewhere it is the cosine, so 60 or 300
        // degrees give 0.5.
        if (angle >= 90 && angle <= 270) {

        } else {
            val radians = angle * PI / 180
            intensity = cos(radians).toFloat()
        }
        applyColor()
    }
}
