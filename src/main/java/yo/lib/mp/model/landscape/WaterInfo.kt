/*
 * Describes the water area of a landscape view as an optional mask rectangle, parsed from and
 * written to a "x, y, width, height" string in JSON. Changes are checked against the thread that
 * created the object and against a seal. Each change to maskRect is reported to the owning
 * LandscapeViewInfo through invalidate. copy and setContent transfer the rectangle into a new
 * owner.
 */
package yo.lib.mp.model.landscape

import p5.Platform
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.thread.TaskThread
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WaterInfo(val landscapeViewInfo: LandscapeViewInfo) {
    private var isSealed = false

    var maskRect: Rectangle? = null
        set(value) {
            assertThread()
            assertSeal()
            field = value
            invalidate()
        }

    /**
     * Captured at construction: the creating thread's controller, or the main thread's when the
     * creating thread has none.
     */
    private var threadController: TaskThread = Platform.getCurrentThreadController() ?: Platform.getMainThreadController()

    /**
     * The copy is attached to the given view info, and the rectangle content is copied into a new
     * object rather than shared.
     */
    fun copy(landscapeViewInfoCopy: LandscapeViewInfo): WaterInfo {
        val result = WaterInfo(landscapeViewInfoCopy)
        result.setContent(this)
        return result
    }


    private fun assertSeal() {
        if (isSealed) {
            throw IllegalStateException("sealed")
        }
    }

    private fun assertThread() {
        // A sealed object skips the thread check, and calls from threads without a controller are
        // not checked either.
        if (isSealed) return

        val t = Platform.getCurrentThreadController()
        if (t == null) return
        threadController.assertThread()
    }


    fun formatRect(rect: Rectangle): String {
        return rect.x.toString() + ", " + rect.y + ", " + rect.width + ", " + rect.height
    }

    fun invalidate() {
        landscapeViewInfo.invalidate()
    }

    /**
     * Fills the given rectangle in place, or a new one when null. It returns null when the string
     * is null or does not match RECT_REGEXP; in that case the passed rectangle is left unchanged.
     */
    fun parseRect(rect: Rectangle?, value: String?): Rectangle? {
        if (value == null) {
            return null
        }
        var result = rect
        if (result == null) {
            result = Rectangle()
        }
        val matches = RECT_REGEXP.find(value)
                ?: return null
        result.x = (matches.groupValues().get(1) as String).toFloat()
        result.y = (matches.groupValues().get(2) as String).toFloat()
        result.width = (matches.groupValues().get(3) as String).toFloat()
        result.height = (matches.groupValues().get(4) as String).toFloat()

        return result
    }

    fun readJson(o: JsonObject) {
        maskRect = parseRect(null, JsonUtil.getString(o, "maskRect"))
    }

    fun seal() {
        isSealed = true
    }

    lateinit var config: WaterConfig

    /**
     * A null source rectangle clears this one. Otherwise the values are copied into this object's
     * own rectangle, so the two never share one instance.
     */
    fun setContent(other: WaterInfo) {
        assertThread()

        val otherRect = other.maskRect
        if (otherRect == null) {
            maskRect = null
            return
        }

        if (maskRect == null) {
            maskRect = Rectangle()
        }

        maskRect!!.copyFrom(otherRect)
    }

    /**
     * Nothing is written when there is no mask rectangle, so readJson then yields null.
     */
    fun writeJson(map: Map<String, JsonElement>) {
        val maskRect = maskRect
        if (maskRect != null) {
            JsonUtil.setString(map, "maskRect", formatRect(maskRect))
        }
    }
}
