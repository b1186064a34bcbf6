/*
 * Builds the street landscape from three parts, which are added to the root in a fixed order.
 */
package street

import app.armature.loop.ArmaturePart
import app.dog.DogPart
import landscape.SpriteLandscape
import landscape.LandscapePart
import welrivex.WelriVex

/**
 * A street: pedestrians on the sidewalk and a carriage symbol, a dog creature and an armature
 * character.
 */
class StreetLandscape : SpriteLandscape() {
    override fun addParts(root: LandscapePart) {
        root.add(WelriVex("street"))
        root.add(DogPart("dog"))
        root.add(ArmaturePart("character"))
    }

    companion object {
        /**
         * The constant identifier string of this landscape.
         */
        const val ID = "com.landscape.street"
    }
}
