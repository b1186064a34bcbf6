/*
 * Gives the cache folder under the model's data folder and a task that creates it.
 */
package rs.lib.mp.file

import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel

/**
 * The program's file cache, in its data folder.
 */
object FileStorage {
    /**
     * E.g. a data path of "/d" gives "/d/cache".
     */
    val cachePath: String get() = YoModel.dataPath + "/cache"

    /**
     * A task that makes the cache folder; null before the model has a data folder.
     */
    @JvmStatic
    fun createCacheTask(): Task? {
        if (YoModel.dataPath.isEmpty()) return null
        return object : Task() {
            override fun doStart() {
                val dir = FsFile(cachePath)
                // An existing folder counts as success, so starting the task again after it has
                // been made still ends with done.
                if (dir.exists() || dir.mkdirs()) done() else errorFinish(RsError("writeError", "Cache folder", cachePath))
            }
        }
    }
}
