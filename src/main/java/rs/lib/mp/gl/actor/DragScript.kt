/*
 * Base drag script with a helper that runs code on finish.
 */
package rs.lib.mp.gl.actor

import rs.lib.mp.event.EventListener
import x6.ActorScript

/**
 * A script that animates an actor while it is pressed and dragged; the actor hands it its motion
 * and tap events.
 */
open class DragScript(val actor: Actor) : ActorScript() {
    /**
     * Runs the callback once the script finishes.
     */
    fun onFinish(callback: () -> Unit) {
        // Each call adds another listener with add, and none is removed here.
        onFinishSignal.add(EventListener<FinishEvent> { callback() })
    }
}
