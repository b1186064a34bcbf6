/*
 * Builds a dog creature whose name takes the current DogCounter value and whose body is a DogBody
 * made from the store's "dog" model. It moves to a random position when added and opens an info
 * bubble when tapped.
 */
package app.dog

import body.DogCounter
import creature.CreatureBase
import creature.CreatureContext
import rs.lib.mp.pixi.InputEvent
import random.RandomUtil

class DogCreature(creatureContext: CreatureContext) : CreatureBase(creatureContext) {
    init {
        val creatureStore = creatureContext.getStore()
        val dogModel = creatureStore.find("dog")
        name = "dog-${DogCounter.counter}"
        DogCounter.counter++
        addBody(DogBody(this, dogModel))
        dogNames = arrayOf("dog-05", "dog-06", "dog-07", "dog-08")
        speedScale = 1f
    }

    fun getDogBody(): DogBody {
        return getBody() as DogBody
    }

    fun updateBody() {
        getDogBody().update()
    }

    override fun doAdded() {
        super.doAdded()
        setPosition(RandomUtil.nextFloat() * 10, RandomUtil.nextFloat() * 10)
    }

    override fun doTap(e: InputEvent) {
        launchInfoBubble()
    }

    override fun tick(deltaMs: Long) {
        // Disposed dogs skip both the body tick and the base tick.
        if (isDisposed) return

        if (getBody().isRunning()) {
            getBody().tick(deltaMs)
        }

        super.tick(deltaMs)
    }

    companion object {
    }
}
