/*
 * Creates a chicken actor at each fixed yard spot and shows or hides them all by the time of day.
 * start creates and places them, update must be called again when the day time changes, and
 * dispose frees them.
 */
package yo.nativeland.village.chicken

import app.landscape.pond.VillageLife
import landscape.LandscapeView
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The chickens of the yard: they peck about by day and are in the coop at night.
 */
class ChickenFlock(private val view: LandscapeView) {
    /**
     * These are the actors this flock made and owns; dispose frees only these.
     */
    private val chickens = ArrayList<SpineActor>()

    /**
     * Lets the chickens out into the yard, each at its spot.
     */
    fun start() {
        // Without a village life nothing is created, and update and dispose then work on an empty
        // list.
        val life = VillageLife.find(view) ?: return
        for ((i, spot) in SPOTS.withIndex()) {
            // Skeletons are picked in turn by spot index; with the single entry, every spot gets
            // "chicken".
            val chicken = life.createChicken(SKELETONS[i % SKELETONS.size])
            chicken.setWorldX(spot.first)
            chicken.setWorldZ(spot.second)
            chicken.isZOrderUpdateEnabled = true
            life.getContainer().addChild(chicken)
            chickens.add(chicken)
        }
        // Called right away so that chickens created at night start hidden.
        update()
    }

    /**
     * Shows the chickens by day, hides them at night.
     */
    fun update() {
        val night = view.context.dayTime.isNight()
        for (chicken in chickens) chicken.isVisible = !night
    }

    fun dispose() {
        // Actors that are already disposed are skipped, so dispose can follow another owner's
        // cleanup.
        for (chicken in chickens) if (!chicken.isDisposed) chicken.dispose()
        chickens.clear()
    }

    companion object {
        private val SKELETONS = arrayOf("chicken")

        /**
         * The yard beside the house, east of its door (x, z).
         */
        private val SPOTS = listOf(180f to 480f, 260f to 500f, 340f to 470f)
    }
}
