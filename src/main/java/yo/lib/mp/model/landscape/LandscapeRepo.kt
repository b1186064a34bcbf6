package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.options.YoOptions

/**
 * Where the program keeps landscapes: the options of the landscape of the day, and the folder
 * of the downloaded ones.
 */
class LandscapeRepo(val landscapeDir: String) {
    /**
     * The state of the landscape of the day (see RandomLandscapeController.writeJson).
     */
    fun getOptionsJson(): JsonObject = YoOptions.getObject(OPTIONS_PATH) ?: JsonObject(emptyMap())

    fun setOptionsJson(json: JsonObject) {
        // Replaces the whole stored object; getOptionsJson gives an empty object when nothing is
        // stored.
        YoOptions.putElement(OPTIONS_PATH, json)
    }

    /**
     * The folder of a downloaded landscape, named after its id.
     */
    fun getDownloadDir(landscapeId: String): String =
        landscapeDir + "/" + landscapeId.substringAfter("://").replace(Regex("[^A-Za-z0-9._-]"), "_")

    companion object {
        const val OPTIONS_PATH = "landscape/random"
    }
}
