/*
 * Reads and writes one view of a landscape manifest as JSON, and copies a view by a JSON round
 * trip. readJson fills the fields from a node. writeJson puts them back into a map and leaves out
 * values equal to their defaults. copy chains the two for a new owner. The file also holds the
 * pattern for water-mask rectangles.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.ThreadBoundObject

/**
 * One view of a landscape manifest (the top level of the manifest is the default view):
 * "horizonLevel" (-1 when unset), "skyMask", and the "parallax" and "water" blocks.
 */
class LandscapeViewManifest(val owner: LandscapeManifest) : ThreadBoundObject() {
    var id: String? = null
        set(value) {
            // Each setter checks assertSeal() and assertThread() before storing, so readJson's
            // assignments pass the same checks.
            assertSeal()
            assertThread()
            field = value
        }

    var horizonLevel = -1
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var isSkyMaskEnabled = false
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var parallax: ParallaxInfo? = null
        private set

    private var parallaxJson: JsonObject? = null

    var waterJson: JsonObject? = null
        private set

    /**
     * readJson never reads "id", so an id survives only where it is set explicitly, as copy does.
     */
    fun readJson(node: JsonObject) {
        assertThread()
        // Missing keys give the defaults: no "horizonLevel" means -1, and no "skyMask" means
        // false.
        horizonLevel = JsonUtil.getInt(node, "horizonLevel", -1)
        isSkyMaskEnabled = JsonUtil.getBoolean(node, "skyMask", false)
        parallaxJson = JsonUtil.getObject(node, "parallax")
        // A ParallaxInfo exists only when the node has a parallax block. The raw block is kept
        // too, so writeJson can give it back.
        parallax = parallaxJson?.let { ParallaxInfo().apply { readJson(it) } }
        waterJson = JsonUtil.getObject(node, "water")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtil.putString(map, "id", id)
        // Defaults are left out: horizonLevel -1 writes no key, while 420 writes "horizonLevel":
        // 420. readJson restores -1 for the missing key.
        JsonUtil.putIntUnlessDefault(map, "horizonLevel", horizonLevel, -1)
        JsonUtil.putBooleanUnlessDefault(map, "skyMask", isSkyMaskEnabled, false)
        JsonUtil.putElement(map, "parallax", parallaxJson)
        JsonUtil.putElement(map, "water", waterJson)
    }

    fun copy(owner: LandscapeManifest): LandscapeViewManifest {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return LandscapeViewManifest(owner).also {
            // Set by hand because readJson skips "id".
            it.id = id
            it.readJson(JsonObject(map))
        }
    }
}

/**
 * The matcher of a water mask rectangle, "x, y, width, height".
 */
val RECT_REGEXP = Regex("""^\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*$""")

/**
 * Returns the groups with the whole match at index 0. For " 0, 12.5, 100, -3 ", x is at 1 and
 * height at 4.
 */
fun MatchResult.groupValues(): List<String> = groupValues

/**
 * Settings of the water of a view.
 */
class WaterConfig
