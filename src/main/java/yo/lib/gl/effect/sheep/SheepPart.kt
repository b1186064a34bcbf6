/*
 * When ready, builds a flock over the part's container and area, gives it the view's projector and
 * vector scale, and registers the part as its actor factory before populate(count). So when the
 * flock calls create, flock is already set and checkNotNull holds. onRelease disposes the flock
 * and clears it.
 */
package yo.lib.gl.effect.sheep

import landscape.LandscapePart

/**
 * A flock of sheep in its pasture: the flock's sheep are the landscape's "Sheep" symbol, standing
 * on the ground.
 */
class SheepPart(name: String, private val area: SheepArea, private val count: Int) : LandscapePart(name), SheepFlock.ActorFactory {
    var flock: SheepFlock? = null
        private set

    override fun onReady() {
        val flock = SheepFlock(landscape, getContainer(), area)
        this.flock = flock
        flock.actorFactory = this
        flock.projector = getView().getProjector()
        flock.vectorScale = vectorScale
        flock.populate(count)
    }

    override fun create(): Sheep {
        val sheep = Sheep(checkNotNull(flock), getView(), createDob(SYMBOL))
        // Every sheep starts at worldY 0, on the ground.
        sheep.worldY = 0f
        return sheep
    }

    override fun onRelease() {
        flock?.dispose()
        flock = null
    }

    companion object {
        const val SYMBOL = "Sheep"
    }
}
