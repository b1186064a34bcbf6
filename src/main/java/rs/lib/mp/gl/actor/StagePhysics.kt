package rs.lib.mp.gl.actor

import core.RsAppMpProvider
import rs.lib.mp.pixi.Stage

/**
 * The physics world of the actors on this stage: the app loop's, which moves on every frame.
 */
fun Stage.getPhysicsWorld(): Long = RsAppMpProvider.instanceOfRsAppMpImpl.getAppLoop().getPhysicsWorld()
