/*
 * Runs as a Task: first makes sure the request's cache record is in memory, then either finishes
 * at once or starts a WeatherDownloadTask and finishes with its result; cancelling cancels the
 * download.
 */
package yo.lib.mp.model.weather

import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Brings the weather of a request up to date: reads its cache record (from disk when it is not
 * in memory yet), and downloads the weather when there is none, the server's max-age has passed,
 * or the cache is to be ignored. Finishes with the download's error, if any.
 */
class WeatherLoadTask(val request: WeatherRequest, private val ignoreCache: Boolean) : Task() {
    var downloadTask: WeatherDownloadTask? = null
        private set

    override fun doStart() {
        val cache = WeatherManager.cache
        if (cache.getRecord(request, false) != null) {
            afterCache()
            return
        }
        cache.asyncRequestRecord(request) { record ->
            if (isFinished) return@asyncRequestRecord
            // A record put in memory while the disk read ran is kept; the one read from disk is
            // added only when none is there.
            if (record != null && cache.getRecord(request, false) == null) cache.putRecord(record)
            afterCache()
        }
    }

    private fun afterCache() {
        val record = WeatherManager.cache.getRecord(request, false)
        if (!ignoreCache && record != null && !record.isOutdated()) {
            done()
            return
        }
        val task = WeatherDownloadTask(request)
        downloadTask = task
        task.onFinishSignal.add { _: TaskEvent ->
            val error = task.error
            // A finish arriving after this task already ended or was cancelled is ignored.
            if (isFinished || isCancelled) return@add
            if (error != null) errorFinish(error) else done()
        }
        task.start()
    }

    override fun doCancel() {
        downloadTask?.cancel()
    }
}
