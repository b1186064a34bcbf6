/*
 * Keeps the landscapes made from photos on the disk. LandscapeDiskRepository maps an id to its
 * folder through LandscapeRepo.getDownloadDir, hands out a new id by making the next free photo
 * folder, and deletes folders. SaveLandscapeToFolderTask writes the manifest, photo and mask into
 * the folder of a given id. Both tasks do their work in doRun, so fields such as photoJpg and
 * includeNomediaFile must be set before the task runs. GeoLandscapeBinding keeps a landscape's
 * location id in the options, and LandscapeTransform holds a view's scale and pan.
 */
package yo.lib.mp.model.landscape

import p5.Platform
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Point2
import rs.lib.mp.task.DisplayObject as ThreadTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.YoOptions
import java.io.File

/**
 * The landscapes that the user makes from photos, on the disk: each has its folder in the
 * landscape repo (LandscapeRepo.getDownloadDir), with its manifest (landscape.ywlj), photo
 * (photo.jpg) and sky mask (mask.png). Their ids are "author://photo<n>".
 */
class LandscapeDiskRepository(private val repo: LandscapeRepo) {
    fun getDir(landscapeId: String): File = File(repo.getDownloadDir(landscapeId))

    /**
     * Makes the folder of a new landscape; the task's id tells the landscape's id, null if the
     * folder could not be made.
     */
    fun acquireNewId(): AcquireIdTask = AcquireIdTask()

    /**
     * Deletes the landscape's folder; the task is named after the id. A deleted landscape is no
     * longer selected.
     */
    fun deleteLandscape(landscapeId: String): Task = object : ThreadTask(Platform.getMainThreadController()) {
        init {
            name = landscapeId
        }

        override fun doRun() {
            // The folder and all its files go first; the selection is looked at only afterwards.
            getDir(landscapeId).deleteRecursively()
            // Only a selection of this very id is cleared; any other selection stays.
            if (YoModel.landscapeManager.selectedLandscapeId == landscapeId) YoModel.landscapeManager.selectedLandscapeId = null
        }
    }

    inner class AcquireIdTask : ThreadTask(Platform.getMainThreadController()) {
        var id: String? = null
            private set

        override fun doRun() {
            var n = 1
            // Takes the lowest number without a folder. With photo1 and photo2 present, n ends at
            // 3; if photo1 is deleted later, its number is handed out again.
            while (getDir(PREFIX + n).exists()) n++
            if (!getDir(PREFIX + n).mkdirs()) {
                // On failure id stays null, which is how callers see that no folder was made.
                errorFinish(RsError("io", "can't make the landscape folder"))
                return
            }
            // Set only once the folder exists.
            id = PREFIX + n
        }
    }

    companion object {
        const val PREFIX = "author://photo"
        const val MANIFEST = "landscape.ywlj"
        const val PHOTO = "photo.jpg"
        const val MASK = "mask.png"
    }
}

/**
 * Writes a landscape to its folder: the manifest of its info (a new "picture" landscape gets
 * one), and the photo and mask that are set.
 */
class SaveLandscapeToFolderTask(private val repo: LandscapeDiskRepository, val landscapeId: String) :
    ThreadTask(Platform.getMainThreadController()) {
    var includeNomediaFile = false
    var photoJpg: ByteArray? = null
    var maskPng: ByteArray? = null

    init {
        name = "SaveLandscapeToFolderTask, $landscapeId"
    }

    override fun doRun() {
        val dir = repo.getDir(landscapeId)
        dir.mkdirs()
        // A landscape without info in the collection gets a fresh LandscapeInfo with an empty
        // manifest. It is put into the collection first, so its custom data is read from the
        // options and later lookups find it.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        File(dir, LandscapeDiskRepository.MANIFEST).writeText(info.manifest.serializeToString())
        // Photo and mask are written only when set; a null leaves any file already in the folder
        // as it is.
        photoJpg?.let { File(dir, LandscapeDiskRepository.PHOTO).writeBytes(it) }
        maskPng?.let { File(dir, LandscapeDiskRepository.MASK).writeBytes(it) }
        // createNewFile leaves an existing file alone, so a repeated save changes nothing there.
        if (includeNomediaFile) File(dir, ".nomedia").createNewFile()
    }
}

/**
 * The place a landscape is bound to (a location id), if any; a landscape that replaces it takes
 * the binding over.
 */
class GeoLandscapeBinding(val landscapeId: String, val locationId: String?) {
    /**
     * The key is built from the argument, not from the landscapeId field, so a binding read for
     * one landscape can be written under another's id.
     */
    fun write(landscapeId: String) {
        YoOptions.putString(KEY + landscapeId, locationId)
    }

    companion object {
        private const val KEY = "landscape/geo/"

        /**
         * locationId is null when nothing was stored for the id.
         */
        fun read(landscapeId: String): GeoLandscapeBinding = GeoLandscapeBinding(landscapeId, YoOptions.getString(KEY + landscapeId))
    }
}

/**
 * How a landscape view shows its landscape: its scale and its pan (the offset of its top left).
 */
class LandscapeTransform {
    /**
     * Starts at 1. pan is a val, so its reference never changes.
     */
    var scale = 1f
    val pan = Point2()
}
