/*
 * Holds parallax settings read from a landscape's JSON: quality, focus, an optional radius factor
 * and a rotation speed. Each field is read-only from outside and changes only through readJson,
 * which first resets the fields that have defaults.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Point2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ParallaxInfo {
    var speedRps = 0f
        private set

    var focus: Float = FOCUS
        private set

    var radiusFactor: Point2? = null
        private set

    var quality = QUALITY
        private set


    fun readJson(json: JsonElement) {
        quality = JsonUtil.getInt(json,  "quality", QUALITY)
        focus = JsonUtil.getFloat(json,  "focus", FOCUS)
        // radiusFactor accepts either an object with x and y, both required, or a single number
        // used for both axes, so "radiusFactor": 0.5 gives Point2(0.5, 0.5); when absent it stays
        // null.
        radiusFactor = null
        var o: JsonElement? = null
        JsonUtil.getElement(json,  "radiusFactor")?.let {
            o = it
        }
        if (o != null && o is JsonObject) {
            val rfx = JsonUtil.getFloatOrNaN(o, "x")
            // A missing or non-numeric x or y fails the whole read, and the message includes the
            // full source JSON.
            if (rfx.isNaN()) throw NumberFormatException("x is unexpected, json..." + JsonUtil.stringify(json))
            val rfy = JsonUtil.getFloatOrNaN(o, "y")
            if (rfy.isNaN()) throw NumberFormatException("y is unexpected, json..." + JsonUtil.stringify(json))
            radiusFactor = Point2(rfx, rfy)
        } else {
            val rf = JsonUtil.getFloat(json,  "radiusFactor", Float.NaN)
            if (!rf.isNaN()) radiusFactor = Point2(rf, rf)
        }
        // SPEED_RPS is a mutable companion field, so the default is whatever it holds when
        // readJson runs.
        speedRps = JsonUtil.getFloat(json,  "speedRps", SPEED_RPS)
    }

    companion object {
        @JvmField
        var SPEED_RPS = 0.25f
        private const val QUALITY = 1
        private const val FOCUS = 0f
    }

}
