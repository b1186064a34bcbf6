/*
 * Runs one child script at a time for an actor. Each runScript call cancels the previous child
 * without telling that child's listener. Play state and frame time are passed down to the current
 * child. A shared finish listener clears the current slot only when the child that finishes is
 * still current.
 */
package rs.lib.mp.gl.actor

import rs.lib.mp.event.EventListener
import x6.ActorScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * A script that runs an actor's life as a series of child scripts: it starts one at a time,
 * advances it with its own ticks, and tells the child's listener when it finishes. While active
 * (held from outside, as a cart ride holds grandpa) it runs none.
 */
open class ActorController(actor: SpineActor) : ActorScript() {
    /**
     * The child script running now.
     */
    var script: ActorScript? = null
        private set

    private var active = false

    /**
     * Comparing identity keeps a late finish from a replaced child from clearing its successor.
     */
    private val onChildFinish = EventListener<FinishEvent> { e -> if (script === e.script) script = null }

    open fun isActive(): Boolean = active

    /**
     * Holds the controller (its child is dropped) or ends the hold, and its life goes on.
     */
    fun setActive(value: Boolean) {
        active = value
        // Ending the hold restarts nothing; a new runScript call is needed.
        if (value) script?.let { drop(it) }
    }

    /**
     * Cancels the child; its listener, which waits for it to end its course, is not told.
     */
    private fun drop(child: ActorScript) {
        child.onFinishCallback = null
        child.cancel()
    }

    /**
     * Runs the script in place of the current one (which is cancelled); the listener hears when
     * it finishes.
     */
    fun runScript(child: ActorScript, listener: ActorScriptListener?) {
        // While held, the request is ignored and its listener never hears back.
        if (active) return
        script?.let { if (it !== child) drop(it) }
        script = child
        child.onFinishCallback = listener
        child.onFinishSignal.add(onChildFinish)
        // The child starts paused or playing to match the controller.
        child.isPlay = isPlay
        child.start()
    }

    fun runSubScript(child: ActorScript, listener: ActorScriptListener?) = runScript(child, listener)

    fun runAnimation(child: ActorScript, listener: ActorScriptListener?) = runScript(child, listener)

    override fun update(deltaMs: Long) {
        script?.update(deltaMs)
    }

    override fun setPlay(value: Boolean) {
        super.setPlay(value)
        script?.isPlay = value
    }

    override fun finish() {
        // The child is cancelled first, without its listener, so nothing of it runs once the
        // controller itself has finished.
        script?.let { drop(it) }
        script = null
        super.finish()
    }
}

/**
 * The controller under the name its callers use.
 */
typealias ActorBehaviour = ActorController
