/*
 * Tracks men and spawn locations along a sidewalk strip from startX to endX and keeps both lists
 * sorted by x. computeLength walks the two lists as one merged sequence to find the widest free
 * gap, then returns a random x inside it, kept a tree's width away from its edges. Men drop out
 * when their disposed event fires, and locations count only after addLocation.
 */
package street

import man.Man
import math.Mathf
import j6.Projector
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import welrivex.Street
import welrivex.WelriVex
import kotlin.math.max

class SidewalkManager (
    private val welriVex: WelriVex,
    private val street: Street,
    private val startX: Float,
    private val minDistance: Float,
    private val endX: Float,
    private val maxDistance: Float
) {
    private val men = ArrayList<Man>()
    private val locations = ArrayList<Location2>()
    @JvmField
    var speed = 4.5f

    private val onManDisposed = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val man = value.actor as Man
            removeMan(man)
        }
    }

    /**
     * With sidewalk debugging on, a pin marks the strip: y comes from startX, depth from the
     * projection of minDistance, and width spans endX minus startX, each divided by the world
     * scale.
     */
    init {
        if (isSidewalkDebugEnabled()) {
            val projector: Projector = checkNotNull(welriVex.getWorld().getProjector())
            val s1 = projector.project(0f, minDistance)

            val mark = PinMarker("mark$startX")
            mark.y = startX / welriVex.getScale()
            mark.z = s1 / welriVex.getScale()
            mark.setPinWidth((endX - startX) / welriVex.getScale())
            welriVex.addChild(mark)
        }
    }

    private fun insertMan(man: Man) {
        var targetIndex = 0
        // Inserting after the last smaller x keeps men ascending: with xs 1, 3 and 5, a man at 4
        // lands at index 2, and a man with an equal x goes before it.
        for ((i, it) in men.withIndex()) {
            if (it.x < man.x) {
                targetIndex = i + 1
            }
        }
        men.add(targetIndex, man)
    }

    private fun unlistenMan(man: Man) {
        man.onDisposed.removeListener(onManDisposed)
    }

    // picks a random x inside the widest free gap between men and locations
    private fun computeLength(): Float {
        val par = startX
        var x = par
        var maxWidth = 0f
        var maxPos = par
        // This guard makes the walk fail with IllegalStateException on its 1000th step.
        var di = 1000
        val menIt = men.iterator()
        val locIt = locations.iterator()
        var man: Man? = null
        var loc: Location2? = null
        while (man != null || loc != null || menIt.hasNext() || locIt.hasNext()) {
            di--
            check(di != 0)
            if (man == null && menIt.hasNext()) man = menIt.next()
            if (loc == null && locIt.hasNext()) loc = locIt.next()
            var ex: Float
            if (man == null) {
                ex = checkNotNull(loc).x
                loc = null
            } else if (loc == null) {
                ex = man.x
                man = null
            } else if (man.x < loc.x) {
                ex = man.x
                man = null
            } else {
                ex = loc.x
                loc = null
            }
            val w = ex - x
            if (w > maxWidth) {
                maxWidth = w
                maxPos = x
            }
            x = ex
        }
        // The gap up to endX counts too. For example, startX 0 and endX 100 with a man at 30 and a
        // location at 40 give gaps of 30, 10 and 60, so x stays 40 with width 60.
        val w = endX - x
        if (w > maxWidth) {
            maxWidth = w
        } else {
            x = maxPos
        }
        val projector: Projector = checkNotNull(welriVex.getWorld().getProjector())
        val treeWidth = projector.getScale(minDistance) * 13.65f
        // With a treeWidth of 10, that example yields 50 to 90. A gap narrower than two tree
        // widths yields its start plus treeWidth.
        maxPos = x + treeWidth + (RandomSource.instance.nextFloat() * max(0f, maxWidth - treeWidth * 2))
        return maxPos.toFloat()
    }

    fun addMan(man: Man) {
        insertMan(man)
        man.onDisposed.addListener(onManDisposed)
    }

    // reset list of men and locations
    fun clear() {
        for (man in men) unlistenMan(man)
        men.clear()
        locations.clear()
    }

    /**
     * Removing the listener first means onManDisposed, if dispose raises it, cannot change men
     * while this loop walks it. Locations are kept.
     */
    fun disposeAll() {
        for (man in men) {
            unlistenMan(man)
            man.dispose()
        }
        men.clear()
    }

    fun getStreet(): Street {
        return street
    }

    fun getWelriVex(): WelriVex {
        return welriVex
    }

    /**
     * The location is not added to the list, so addLocation must be called for it to block later
     * gaps.
     */
    fun createLocation(): Location2 {
        val location = Location2(this)
        location.x = computeLength()
        location.z = Mathf.randomBetween(minDistance, maxDistance)
        return location
    }

    fun createBoundedLocation(): Location2 {
        val location = Location2(this)
        location.x = computeLength()
        location.z = Mathf.randomBetween(minDistance, maxDistance)
        return location
    }

    fun removeLocation(location: Location2) {
        locations.remove(location)
    }

    fun removeMan(man: Man) {
        unlistenMan(man)
        men.remove(man)
    }

    fun addLocation(newLocation: Location2) {
        var targetIndex = 0
        for ((i, location) in locations.withIndex()) {
            if (location.x < newLocation.x) targetIndex = i + 1
        }
        locations.add(targetIndex, newLocation)
    }
}
