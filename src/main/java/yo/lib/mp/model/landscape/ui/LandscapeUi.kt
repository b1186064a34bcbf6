/*
 * Holds the JSON item lists of a landscape manifest. The three subclasses differ only in type, and
 * each is filled by readJson from one JSON array.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * A list of UI items of a landscape manifest, each a JSON object.
 */
open class LandscapeUiList {
    val items = ArrayList<JsonObject>()

    fun readJson(array: JsonArray) {
        // Cleared first, so a second read replaces the items instead of adding to them.
        items.clear()
        // Elements that are not objects are skipped: [{"a":1}, 2, "x"] gives one item.
        array.forEach { (it as? JsonObject)?.let { o -> items.add(o) } }
    }
}

/**
 * The landscape's properties that the user can change ("propertiesUi").
 */
class LandscapePropertiesUi : LandscapeUiList()

/**
 * The items of the landscape's surprise menu ("surpriseMenuUi").
 */
class LandscapeSurpriseMenuUi : LandscapeUiList()

/**
 * The actions that the landscape offers ("actions").
 */
class LandscapeActions : LandscapeUiList()
