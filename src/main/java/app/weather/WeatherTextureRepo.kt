/*
 * Declares the fixed set of landscape and sky textures as one lazily built task group and keeps
 * each child task for later access and disposal. The first read of rootTask runs createRootTask,
 * which creates every atlas and bitmap load task, adds it to the group and stores it in its
 * lateinit field. atlas exposes the shared landscape task, while getTexture reads from the current
 * stage's reserved atlas instead. disposeAll cancels a still-running group, frees each loaded
 * texture and task, and disposes the group last.
 */
package app.weather

import rs.lib.mp.pixi.BitmapTextureLoaderFactory
import rs.lib.mp.pixi.BitmapTextureTask
import rs.lib.mp.pixi.LandscapeAtlasTask
import rs.lib.mp.pixi.LandscapeTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureImage
import rs.lib.mp.task.TaskGroup

class WeatherTextureRepo(val renderer: MpPixiRenderer) {
    val rootTask by lazy {
        createRootTask()
    }
    private fun createRootTask(): TaskGroup {
        val repoBasePath = "landscape/"
        val result = TaskGroup()
        result.name = "YCoreTextureRepo"
        // Paths join the base, a folder and a name; for example "landscape/" + "sky" + "/sky"
        // gives "landscape/sky/sky".
        val atlasTask = TextureAtlasLoadTask(renderer, repoBasePath + "sky" + "/sky", 4)
        result.add(atlasTask)
        skyAtlasTask = atlasTask

        var landscapeTask = LandscapeAtlasTask(renderer, repoBasePath + "share" + "/landscape_share", 4)
        result.add(landscapeTask)
        landscapeShareTask = landscapeTask

        // The same local is reused, so landscapeShareTask must be stored before it is reassigned.
        landscapeTask = LandscapeAtlasTask(renderer, repoBasePath + "share" + "/aircrafts", 4)
        result.add(landscapeTask)
        aircraftsTask = landscapeTask

        var task = BitmapTextureLoaderFactory.createLoadTask(renderer, repoBasePath +"sky" + "/oc1.png")
        // Each bitmap task gets its own priority as given: 34 here, and 2 or 4 for the others.
        task.setPriority(34)
        result.add(task)
        overcastTextureTask = task

        task = BitmapTextureLoaderFactory.createLoadTask(renderer, repoBasePath +"sky" + "/star.png")
        task.setPriority(2)
        result.add(task)
        starTextureTask = task
        task = BitmapTextureLoaderFactory.createLoadTask(renderer, repoBasePath +"share" + "/wave.png")
        task.setPriority(4)
        result.add(task)
        waveTextureTask = task
        
        task = BitmapTextureLoaderFactory.createLoadTask(renderer, repoBasePath +"sky" + "/rain.png")
        task.setPriority(2)
        result.add(task)
        rainTextureTask = task

        task = BitmapTextureLoaderFactory.createLoadTask(renderer, repoBasePath +"sky" + "/snow.png")
        task.setPriority(2)
        result.add(task)
        snowTextureTask = task

        task = BitmapTextureLoaderFactory.createLoadTask(renderer, repoBasePath +"sky" + "/rainbow_gradient.png")
        task.setPriority(4)
        result.add(task)
        rainbowTextureTask = task

        return result
    }

    /**
     * Assigned only in createRootTask; reading any of these before rootTask has been accessed
     * throws UninitializedPropertyAccessException.
     */
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var landscapeShareTask: LandscapeTask
    lateinit var aircraftsTask: LandscapeTask
    lateinit var overcastTextureTask: BitmapTextureTask
    lateinit var starTextureTask: BitmapTextureTask
    lateinit var waveTextureTask: BitmapTextureTask
    lateinit var rainTextureTask: BitmapTextureTask
    lateinit var snowTextureTask: BitmapTextureTask
    lateinit var rainbowTextureTask: BitmapTextureTask

    /**
     * The shared landscape sprite tree's task (landscape_share), with its tree and texture.
     */
    @get:JvmName("atlasProperty")
    val atlas: LandscapeTask get() = landscapeShareTask

    fun getAtlas(): LandscapeTask = atlas

    /**
     * An image of the stage's UI atlas.
     */
    fun getTexture(name: String): TextureImage = WeatherStage.getInstance().reservedAtlas.requireBitmap(name)

    fun disposeAll() {
        // Reading rootTask here builds the whole group if it was never accessed, so disposing an
        // unused repo first creates its tasks.
        var rootTask = rootTask
        // A group still loading is cancelled; then whatever has loaded is released.
        if (rootTask.isRunning) rootTask.cancel()

        // Atlas and landscape tasks are disposed here without a separate texture release call.
        skyAtlasTask.dispose()

        // Each bitmap texture is released before its task is disposed; a task that failed may
        // hold none.
        overcastTextureTask.texture?.release()
        overcastTextureTask.dispose()
        starTextureTask.texture?.release()
        starTextureTask.dispose()
        waveTextureTask.texture?.release()
        waveTextureTask.dispose()
        rainTextureTask.texture?.release()
        rainTextureTask.dispose()
        snowTextureTask.texture?.release()
        snowTextureTask.dispose()
        landscapeShareTask.dispose()
        aircraftsTask.dispose()
        rainbowTextureTask.texture?.release()
        rainbowTextureTask.dispose()

        // The group is disposed last, after all of its children.
        rootTask.dispose()
    }



}
