package p5

import core.NativePhysics
import kotlin.math.cos
import kotlin.math.sin

/**
 * Stand-in for the native physics library (not here): the program reaches its engine through
 * engine(), which on a device is rs.lib.android.RsAndroidNativePhysics, bound to the library by
 * JNI. This gives [JvmPhysics] instead.
 */
object PhysicsEngine {
    @JvmStatic
    val instance: PhysicsEngine get() = this

    fun engine(): NativePhysics = JvmPhysics
}

/**
 * A small 2D world on the JVM, y pointing down: bodies with position, angle and velocity, moved by
 * gravity (times each body's gravity scale) and wind, slowed by linear damping, held above the
 * ground planes, and kept together by ball joints; bodies keep their angle. A body whose shapes
 * have no density is fixed.
 */
object JvmPhysics : NativePhysics {
    private class Body(val world: World, var x: Float, var y: Float, var angle: Float, val linearDamping: Float,
                       val gravityScale: Float, var vx: Float, var vy: Float) {
        var mass = 0f
        var halfHeight = 0f
    }

    private class Joint(val a: Body, val b: Body, val ax: Float, val ay: Float, val bx: Float, val by: Float)

    private class World(val gx: Float, val gy: Float) {
        val bodies = ArrayList<Body>()
        val joints = ArrayList<Joint>()
        val planes = ArrayList<Float>()
        var windX = 0f
        var windY = 0f
    }

    private val handles = HashMap<Long, Any>()
    private var nextHandle = 1L

    private fun add(o: Any): Long = nextHandle++.also { handles[it] = o }

    private fun world(h: Long) = handles[h] as World

    private fun body(h: Long) = handles[h] as Body

    override fun createWorld(gravityX: Float, gravityY: Float): Long = add(World(gravityX, gravityY))

    override fun destroyWorld(world: Long) {
        clearWorld(world)
        handles.remove(world)
    }

    override fun clearWorld(world: Long) {
        val w = world(world)
        handles.values.removeAll { it is Body && it.world === w }
        w.bodies.clear()
        w.joints.clear()
    }

    override fun addPlaneShape(world: Long, y: Float) {
        world(world).planes.add(y)
    }

    override fun setWind(world: Long, x: Float, y: Float) {
        world(world).windX = x
        world(world).windY = y
    }

    override fun createBody(world: Long, x: Float, y: Float, angle: Float, linearDamping: Float, gravityScale: Float,
                            angularDamping: Float, velocityX: Float, velocityY: Float): Long {
        val w = world(world)
        val b = Body(w, x, y, angle, linearDamping, gravityScale, velocityX, velocityY)
        w.bodies.add(b)
        return add(b)
    }

    override fun addBoxShape(body: Long, width: Float, height: Float, depth: Float) {
        val b = body(body)
        b.mass += width * height * depth
        b.halfHeight = maxOf(b.halfHeight, height / 2)
    }

    override fun addConvexShape(body: Long, vertices: FloatArray, margin: Float) {
        // The shoelace area of the outline, times the density.
        var area = 0f
        for (i in vertices.indices step 2) {
            val j = (i + 2) % vertices.size
            area += vertices[i] * vertices[j + 1] - vertices[j] * vertices[i + 1]
        }
        body(body).mass += kotlin.math.abs(area) / 2 * margin
    }

    override fun createJointBall(firstBody: Long, secondBody: Long, x: Float, y: Float, z: Float, radius: Float) {
        val a = body(firstBody)
        a.world.joints.add(Joint(a, body(secondBody), x, y, z, radius))
    }

    override fun getBodyTransform(body: Long): FloatArray? = (handles[body] as? Body)?.let { floatArrayOf(it.x, it.y, it.angle) }

    override fun setBodyPosition(body: Long, x: Float, y: Float) {
        body(body).x = x
        body(body).y = y
    }

    override fun updateWorld(world: Long, deltaTime: Float) {
        val w = world(world)
        for (b in w.bodies) {
            if (b.mass <= 0f) continue
            b.vx = (b.vx + (w.gx * b.gravityScale + w.windX) * deltaTime) * (1 - b.linearDamping * deltaTime).coerceAtLeast(0f)
            b.vy = (b.vy + (w.gy * b.gravityScale + w.windY) * deltaTime) * (1 - b.linearDamping * deltaTime).coerceAtLeast(0f)
            b.x += b.vx * deltaTime
            b.y += b.vy * deltaTime
        }
        // Joints pull the anchor points of both bodies together, the lighter body moving more.
        repeat(4) {
            for (j in w.joints) {
                val ax = j.a.x + j.ax * cos(j.a.angle) - j.ay * sin(j.a.angle)
                val ay = j.a.y + j.ax * sin(j.a.angle) + j.ay * cos(j.a.angle)
                val bx = j.b.x + j.bx * cos(j.b.angle) - j.by * sin(j.b.angle)
                val by = j.b.y + j.bx * sin(j.b.angle) + j.by * cos(j.b.angle)
                val total = j.a.mass + j.b.mass
                if (total <= 0f) continue
                val shareA = if (j.a.mass <= 0f) 0f else if (j.b.mass <= 0f) 1f else j.b.mass / total
                val dx = bx - ax
                val dy = by - ay
                j.a.x += dx * shareA
                j.a.y += dy * shareA
                j.b.x -= dx * (1 - shareA)
                j.b.y -= dy * (1 - shareA)
            }
        }
        for (b in w.bodies) {
            for (plane in w.planes) {
                if (b.mass > 0f && b.y + b.halfHeight > plane) {
                    b.y = plane - b.halfHeight
                    b.vy = 0f
                }
            }
        }
    }
}
