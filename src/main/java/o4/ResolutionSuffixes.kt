package o4

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * JSON cast helper.
 */
object ResolutionSuffixes {
    /**
     * The element as an object; throws IllegalArgumentException for any other element.
     */
    @JvmStatic
    fun toJsonObject(json: JsonElement): JsonObject =
        json as? JsonObject ?: throw IllegalArgumentException("Not a json object: $json")
}
