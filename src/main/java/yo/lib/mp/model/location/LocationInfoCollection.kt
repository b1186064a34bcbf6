/*
 * Keeps LocationInfo objects in memory by normalized id and mirrors each put to a JSON file in the
 * folder given to setup. A put before setup stays only in memory. Lookups normalize the id, so
 * "123" and "gn:123" find the same info.
 */
package yo.lib.mp.model.location

import rs.lib.mp.file.FileIo
import rs.lib.mp.file.FileSystem
import rs.lib.mp.json.JsonUtil
import java.io.File

/**
 * The infos of the locations known to the program, by id. Each is kept in a folder as
 * `<id without gn:>.json`, like the weather cache, and read back by [setup].
 */
object LocationInfoCollection {
    private val infos = HashMap<String, LocationInfo>()
    private var path: String? = null

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? = id?.let { infos[LocationId.normalizeIdNotNull(it)] }

    @JvmStatic
    fun get(id: String?): LocationInfo? = getOrNull(id)

    @JvmStatic
    fun put(info: LocationInfo) {
        infos[info.id] = info
        // The write is started and not awaited; "gn:123" is saved as "<path>/123.json".
        path?.let { FileIo.write("$it/${LocationId.stripGn(info.id)}.json", JsonUtil.stringify(info.toJson())).start() }
    }

    /**
     * Starts over with the infos kept in the folder.
     */
    fun setup(path: String) {
        this.path = path
        // Infos put earlier are dropped, and only what the folder holds remains.
        infos.clear()
        // A missing folder makes listFiles return null, so nothing is loaded. Files that can't be
        // read or parsed, or that have no id, are skipped.
        File(path).listFiles { file -> file.name.endsWith(".json") }?.forEach { file ->
            FileSystem.readText(file.path)?.let { JsonUtil.parseObject(it) }?.let { LocationInfo.fromJson(it) }?.let { infos[it.id] = it }
        }
    }
}
