/*
 * Recolours the body's shape and tail with the model's current colour each time update is called.
 */
package app.dog

import creature.CreatureBody
import creature.CreatureModel

/**
 * The body of a dog, coloured by its model.
 */
class DogBody(creature: DogCreature, model: CreatureModel) : CreatureBody(creature, model) {
    fun update() {
        shape.color = model.color
        tail.color = model.color
    }
}
