/*
 * Turns a beam angle into a flat quad. project places a point on a circle around the lamp and
 * views it through a fixed perspective camera. updateVertices then stretches the image from the
 * centre to that point's screen x, with a height that shrinks with depth. setAngle and setRadius
 * redraw at once, while setScale only shows on the next redraw.
 */
package lamp

import rs.lib.mp.pixi.TextureImage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Beacon light ray.
 */
class Ray(private val image: TextureImage) {
    companion object {
        fun project(angle: Float, radius: Float, thickness: Float, height: Float): FloatArray {
            val n = 500f
            val cameraDistance = 200f
            val cameraY = 100f
            // Angle 0 maps to -90 degrees, the point nearest the camera; with radius 400, angle 90
            // gives x -400, z 300, depth 800 and screen x -250.
            val rad = ((-angle - 90) * PI / 180).toFloat()
            val x = (radius * cos(rad.toDouble())).toFloat()
            val z = (radius * sin(rad.toDouble()) + cameraY + cameraDistance).toFloat()

            val topZ = 0
            val topDn = n + topZ
            val bottomZ = 0
            val bottomDn = n + bottomZ

            val zt = z + n
            val zb = z + n
            val y: Float = 0f
            val dy = height / 2
            val dz = thickness / 2
            // Items 3 and 4 are minus and plus half the height over depth, so height 70 at depth
            // 800 gives -21.875 and 21.875; items 1 and 2 are divided by n alone.
            return floatArrayOf(
                x * n / zt,
                (y + dz) * n / topDn,
                (y - dz) * n / bottomDn,
                (y - dy) * n / zt,
                (y + dy) * n / zb
            )
        }
    }

    private var angle: Float = 0f
    private var scale: Float = 1f
    private var radius: Float = 400f
    private var height: Float = 70f
    private var thickness: Float = 5f

    /**
     * Where the ray starts, in its image's parent: the lamp's centre.
     */
    var centerX: Float = 0f
    var centerY: Float = 0f

    private fun updateVertices() {
        val v = project(angle, radius, thickness, height)
        // Near 0 and 180 degrees the projected x is almost 0, so the quad is hidden instead of
        // drawn as a sliver.
        image.visible = abs(v[0]) > 2
        image.setVertex(0, centerX * scale, (centerY + v[3]) * scale)
        image.setVertex(1, (centerX + v[0]) * scale, (centerY + v[3]) * scale)
        image.setVertex(2, (centerX + v[0]) * scale, (centerY + v[4]) * scale)
        image.setVertex(3, (centerX) * scale, (centerY + v[4]) * scale)
    }

    fun setAngle(value: Float) {
        angle = value
        updateVertices()
    }

    fun setRadius(value: Float) {
        radius = value
        updateVertices()
    }

    fun setScale(value: Float) {
        scale = value
    }
}
