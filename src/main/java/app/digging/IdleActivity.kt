/*
 * Sets up a grandpa actor for an idle routine on the controller's route graph. buildRoute queues
 * ten addCmd(1, n) entries, and onRunStart calls loadUmbrella after the base start.
 * updateWorldClipRect queues four setup commands and puts the actor at route node 2 before the
 * base class runs.
 */
package app.digging

import p5.Debug
import p5.Log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class IdleActivity(controller: SceneController, actor: Actor) : GrandpaActor(Companion, controller, actor, 0u) {
    init {
        setFacingMode(1)
    }


    override fun buildRoute() {
        addCmd(1, 9)
        addCmd(1, 12)
        addCmd(1, 14)
        addCmd(1, 15)
        addCmd(1, 10)
        addCmd(1, 11)
        addCmd(1, 13)
        addCmd(1, 20)
        addCmd(1, 3)
        addCmd(1, 2)
    }

    override fun onRunStart() {
        super.onRunStart()
        loadUmbrella()
    }

    override fun updateWorldClipRect() {

        addCmd(1001, 0)
        addCmd(1002, 0)
        addCmd(1008, 0)
        addCmd(1010, 0)

        // The node's first coordinate becomes worldX and its second worldZ, so worldY stays as it
        // was.
        val point = getRouteGraph().getNode(2).position

        this.actor.worldX = point.values[0]
        this.actor.worldZ = point.values[1]
        super.updateWorldClipRect()
    }

    override fun applyState(state: Int, param: Int) {
        if (Debug.enabled && log()) Log.i("===" + this.actor.name + ".setState(" + stateName(state) + ", " + param + ")")
        super.applyState(state, param)
    }

    companion object
}
