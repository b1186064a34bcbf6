/*
 * Loads a bitmap texture for an appdata file in two stages inside one task group, which is built
 * anew on init and on each retry. A deferred step, given the platform task thread, builds a group
 * that runs an optional cache task and then the file download, whose finish stores the local file
 * path in bitmapPath. Once that step succeeds, a bitmap load task for the path joins the same
 * group, and on success its texture, given a Factory listener, becomes this task's texture. A
 * group error ends this task with that error, while a cancelled group ends silently.
 */
package app.weather

import p5.Log
import p5.Platform
import rs.lib.mp.file.FileStorage
import rs.lib.mp.file.FileTask
import rs.lib.mp.pixi.BitmapTextureLoaderFactory
import rs.lib.mp.pixi.BitmapTextureTask
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureLoadTask(
    private val renderer: MpPixiRenderer,
    private val serverPath: String,
    private val fileId: Long,
) : BitmapTextureTask() {
    private var loadTask: TaskGroup? = null
    /**
     * Set only when the download yields a result file; loadTexture reads it and throws if it was
     * never set.
     */
    private lateinit var bitmapPath: String

    init {
        // Each retry goes to doRetry, which builds a fresh group instead of reusing the old one.
        setUserCanRetryAfterError(true)
    }

    // Builds a new load task for the same texture and download parameters
    class Factory(
        private val texture: MpTexture,
        private var renderer: MpPixiRenderer,
        private val serverPath: String,
        private val fileId: Long,
        private val priority: Int
    ) : BitmapTextureTask.Factory() {
        override fun create(): BitmapTextureTask {
            val task = AppdataTextureLoadTask(renderer, serverPath, fileId)
            task.texture = texture
            task.setPriority(priority)
            return task
        }
    }

    private fun loadTexture() {
        val task = BitmapTextureLoaderFactory.createLoadTask(renderer, bitmapPath, texture)
        task.setPriority(priority)
        task.setOnFinishCallbackFun {
            val task = it.getTask() as MpBitmapTextureLoadTask
            Log.i("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
            if (task.isSuccess) {
                val texture = task.requireTexture()
                // The listener carries the same server path, file id and priority, so an
                // equivalent task can be created for this texture.
                texture.setListener(Factory(texture, renderer, serverPath, fileId, priority))
                this.texture = texture
            }
        }
        // The group must still be held here; it is nulled when it finishes or is cancelled, and
        // then this call throws.
        checkNotNull(loadTask).add(task)
    }

    private fun applyResultFile(fileTask: FileTask) {
        val resultFile = checkNotNull(fileTask.resultFile)
        bitmapPath = resultFile.getPath()
    }

    private fun createDownloadTask(): rs.lib.mp.file.FileTask {
        val task: rs.lib.mp.file.FileTask = AppdataFileDownloadTask(serverPath, fileId)
        task.onFinishCallback = Task.OnFinishCallback {
            // A download that ends without a result file leaves bitmapPath unset.
            task.resultFile?.let { applyResultFile(task) }
        }
        return task
    }

    private fun startLoadTask() {
        val loadTask = TaskGroup()
        this.loadTask = loadTask
        loadTask.name = "AppdataTextureDownloadTask.loadTask"
        loadTask.onFinishCallback = Task.OnFinishCallback {
            // Cleared before anything else, so a later doCancel finds no group to cancel.
            this.loadTask = null
            val error = loadTask.error
            Log.i("loadTask.error=${loadTask.error}, serverPath=${serverPath}, isCancelled=${loadTask.isCancelled}")
            // A cancelled group ends without errorFinish, even if it also carries an error.
            if (loadTask.isCancelled) return@OnFinishCallback
            if (error != null) errorFinish(error)
        }

        val deferredTask = DeferredTask(Platform.getTaskThread()) {
            TaskGroup().also { group ->
                group.name = "AppdataTextureDownloadTask.c"
                val cacheTask = FileStorage.createCacheTask()
                // Without a cache task the group holds only the download.
                if (cacheTask != null) {
                    group.add(cacheTask, false, "successive")
                }
                group.add(createDownloadTask(), false, "successive")
            }
        }
        deferredTask.onFinishCallback = Task.OnFinishCallback {
            if (deferredTask.isSuccess) {
                loadTexture()
            }
        }
        loadTask.add(deferredTask)
        add(loadTask)
        loadTask.start()
    }

    override fun doCancel() {
        loadTask?.let {
            if (it.isRunning) it.cancel()
            loadTask = null
        }
    }

    override fun doInit() {
        startLoadTask()
    }

    override fun doRetry(isFastRetry: Boolean) {
        startLoadTask()
    }
}
