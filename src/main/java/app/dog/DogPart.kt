/*
 * Builds a dog when the part is ready. It makes a creature context on the part's ticker, stores a
 * "dog" model in it, and adds the new creature to the part's container. doPlay passes the play
 * flag on, and onRelease disposes the dog and clears it.
 */
package app.dog

import creature.CreatureContext
import creature.CreatureModel
import landscape.LandscapePart

/**
 * A dog that stands in the part's container; a tap shows its info bubble.
 */
class DogPart(name: String) : LandscapePart(name) {
    var dog: DogCreature? = null
        private set

    override fun onReady() {
        val creatureContext = CreatureContext(context.ticker)
        creatureContext.getStore().put(CreatureModel("dog", DOG_COLOR, 40f, 26f))
        val dog = DogCreature(creatureContext)
        dog.updateBody()
        getContainer().addChild(dog)
        this.dog = dog
    }

    override fun doPlay(value: Boolean) {
        dog?.isPlay = value
    }

    override fun onRelease() {
        dog?.dispose()
        dog = null
    }

    companion object {
        const val DOG_COLOR = 0x8d6e63
    }
}
