package parts

import landscape.LandscapePart
import rs.lib.mp.file.FileSystem
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task

/**
 * A group of the landscape's parts that draws in its parent's container. With a season folder,
 * it brings the landscape's art: while the landscape is built it loads the sprite tree of the
 * day's season, "<season folder>/<season>" (.png and .bin) in the landscape's folder, or the
 * summer one when the season has none, and the landscape's parts then build their display
 * objects from its keyed symbols.
 */
class PartGroup : LandscapePart() {
    private var seasonFolder: String? = null
    private var treeTask: SpriteTreeDiskLoadTask? = null

    fun setSeasonFolder(value: String) {
        seasonFolder = value
    }

    override fun createLoadTask(): Task? {
        val folder = seasonFolder ?: return null
        val landscape = getLandscape()
        val root = landscape.getResourceDir() + "/" + folder + "/"
        val seasonId = getContext().day.seasonId
        val path = if (FileSystem.readText(FileSystem.ASSETS_SCHEME + root + seasonId + ".bin") != null) root + seasonId else root + "summer"
        val task = SpriteTreeDiskLoadTask(getRenderer(), path, 4)
        task.setOnFinishCallbackFun { if (task.isSuccess) landscape.spriteTree = task.texture }
        treeTask = task
        return task
    }

    override fun doDispose() {
        val task = treeTask ?: return
        if (getLandscape().spriteTree === task.texture) getLandscape().spriteTree = null
        treeTask = null
    }
}
