package core

/**
 * Rigid-body physics engine; the long values are handles that createWorld and createBody return.
 */
interface NativePhysics {
    fun addBoxShape(body: Long, width: Float, height: Float, depth: Float)
    fun addConvexShape(body: Long, vertices: FloatArray, margin: Float)
    fun addPlaneShape(world: Long, y: Float)
    fun clearWorld(world: Long)
    fun createBody(world: Long, mass: Float, x: Float, y: Float, z: Float, rotationX: Float, rotationY: Float, rotationZ: Float, rotationW: Float): Long
    fun createJointBall(firstBody: Long, secondBody: Long, x: Float, y: Float, z: Float, radius: Float)
    fun createWorld(gravityX: Float, gravityY: Float): Long
    fun destroyWorld(world: Long)
    fun getBodyTransform(body: Long): FloatArray?
    fun setBodyPosition(body: Long, x: Float, y: Float)
    fun setWind(world: Long, x: Float, y: Float)
    fun updateWorld(world: Long, deltaTime: Float)
}
