/*
 * Drives one walk of the village actor as a queue of commands: buildRoute adds a command with a
 * randomly chosen state id, and updateWorldClipRect queues a fixed sequence before the base class
 * runs.
 */
package village

import p5.Debug
import p5.Log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class VillageActorState(c: VillageWalkerActor, actor: Actor, i: Int = 0) : VillageBaseActor(c, actor, i.toUInt()) {

    private val stateIds = arrayOf(15, 11, 34, 8, 5, 1, 18, 41)

    override fun buildRoute() {
        addCmd(14, stateIds.random())
    }

    override fun finish() {
        super.finish()
        // The actor is released only after the base finish has run.
        releaseActor()
    }

    override fun updateWorldClipRect() {
        // When bit 0 of flags is clear, two extra entries are queued ahead of the fixed sequence.
        if ((flags and 1u) == 0u) {
            enqueue(18)
            enqueue(1002)
        }
        addCmd(14, 8)
        addCmd(14, 1)
        addCmd(14, 0)
        addCmd(14, 2)
        enqueue(1001)
        enqueue(5)
        super.updateWorldClipRect()
    }

    override fun applyState(i: Int, i2: Int) {
        if (Debug.enabled && isLoggingEnabled()) {
            Log.info("===" + actor.name + ".setState(" + stateName(i) + ", " + i2 + ")")
        }

        // States from 2000 on are handled here, the rest by the base class
        if (i < 2000) {
            super.applyState(i, i2)
        } else {
            setState2(i)
            setStateParam(i2)
        }
    }

}
