/*
 * Script that parks a man facing front on a sidewalk and later sends him walking. initialize
 * registers him with the SidewalkManager and runs a delay script; when it finishes, it starts the
 * walk unless the delay was cancelled. startWalk takes him off the sidewalk, finds a path to a
 * location at his own world position and hands control to a PathWalk script.
 */
package street

import man.Man
import man.ManScript
import man.PathWalk
import man.build
import math.Mathf
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.InputEvent
import x6.ActorScript

class StreetWalk(private val area: SidewalkManager, man: Man): ManScript(man) {

    private fun startWalk() {
        val welriVex = area.getWelriVex()
        val pathFinder = welriVex.getPathFinder()

        area.removeMan(man)

        val location = Location2(area)
        location.x = man.getWorldX()
        location.z = man.getWorldZ()

        val path = pathFinder.find(man, location)
        val segments = pathFinder.getGraph().build(location, path)
        val walk = PathWalk(man, segments)
        man.runScript(walk)
    }

    override fun initialize() {
        val animation = man.animation
        animation.setPose("Front")
        animation.player.controller.setState("default")
        area.addMan(man)
        val delayWalk = WalkScript(man)
        delayWalk.setDelay(Mathf.randomLong(20L, 120L) * 1000)
        delayWalk.finished.listen(object : EventListener<ActorScript.Event> {
            override fun onEvent(value: ActorScript.Event) {
                if (value.script.isCancelled) return
                startWalk()
            }
        })
        addScript(delayWalk)
    }

    /**
     * Any input update starts the walk without waiting for the delay.
     */
    override fun onUpdate(e: InputEvent) {
        startWalk()
    }
}
