/*
 * Registers the landscape scene as the village. registerIn maps the village id to the asset folder
 * and to a factory that makes a new LandscapeScene. The id is rebuilt from the model's root domain
 * on every read.
 */
package app.landscape.pond

import landscape.LandscapeRegistry
import yo.lib.mp.model.YoModel

/**
 * The village landscape, under the name that its actors call it.
 */
typealias VillageLandscape = LandscapeScene

/**
 * The village is the program's first landscape of the day; its files lie in the assets.
 */
object Village {
    const val FOLDER = "landscape/village"

    /**
     * The id of the model's first landscape of the day.
     */
    val id: String get() = "http://landscape." + YoModel.getRootDomain() + "/l/2469"

    fun registerIn(registry: LandscapeRegistry) {
        registry.register(id, FOLDER) { LandscapeScene() }
    }
}
