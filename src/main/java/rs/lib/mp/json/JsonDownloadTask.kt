/*
 * Fetches a URL's body on a worker thread. Back on the starting thread it parses the body, folds
 * the cache lifetime into the tree, runs the subclass hook and finishes. Network, HTTP status and
 * parse failures each end the task with their own RsError.
 */
package rs.lib.mp.json

import i18n.Localization
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import p5.Log
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.thread.Worker
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a JSON document over HTTP on a worker thread and parses it on the thread that started
 * the task. A response's Cache-Control max-age is put into the object as
 * "httpHeaders": {"maxAge": "<seconds>"}. Subclasses check the result in [doJsonComplete]; the
 * task then finishes with success unless that finished it.
 */
open class JsonDownloadTask(val url: String) : Task() {
    var json: JsonElement? = null
        private set

    var isManual = false
        private set

    /**
     * A download that the user asked for.
     */
    fun setManual(value: Boolean) {
        isManual = value
    }

    override fun doStart() {
        log("download, url=$url")
        // The isFinished check drops a response that arrives after the task was cancelled or
        // finished elsewhere.
        Worker.run(::fetch) { if (!isFinished) onResponse(it) }
    }

    private class Response(val body: String?, val maxAge: String?, val error: String?)

    private fun fetch(): Response = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            val code = connection.responseCode
            // Any status other than 200 counts as failure, and its body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                Response(null, null, "HTTP $code")
            } else {
                // The body is decoded as UTF-8 whatever charset the server names.
                val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                // E.g. "public, max-age=600" yields "600"; no header or no match leaves maxAge
                // null.
                val maxAge = connection.getHeaderField("Cache-Control")?.let { MAX_AGE.find(it)?.groupValues?.get(1) }
                Response(body, maxAge, null)
            }
        } finally {
            // Disconnecting in finally frees the connection on success, on an error status and on
            // a thrown read.
            connection.disconnect()
        }
    } catch (e: IOException) {
        // Timeouts after 15 s surface here too, as IOExceptions.
        Response(null, null, e.toString())
    }

    private fun onResponse(response: Response) {
        if (response.body == null) {
            Log.w("JsonDownloadTask, ${response.error}, url=$url")
            errorFinish(RsError("loadError", Localization.translate("Network error"), "${response.error}, url=$url"))
            return
        }
        var element = try {
            JsonUtil.parseJson(response.body)
        } catch (e: IllegalArgumentException) {
            errorFinish(RsError("error", Localization.translate("Error"), "JSON error: ${e.message}, url=$url"))
            return
        }
        // A tree that already has httpHeaders is left alone, and arrays or primitives never get
        // one; e.g. {"a":1} with max-age 600 becomes {"a":1,"httpHeaders":{"maxAge":"600"}}, the
        // value a string.
        if (element is JsonObject && response.maxAge != null && !element.containsKey("httpHeaders")) {
            element = JsonObject(element + ("httpHeaders" to JsonObject(mapOf("maxAge" to JsonPrimitive(response.maxAge)))))
        }
        json = element
        doJsonComplete()
        // done runs only if the hook has not already finished the task, e.g. with errorFinish.
        if (!isFinished) done()
    }

    /**
     * Called with [json] set; may finish the task with an error.
     */
    protected open fun doJsonComplete() {
    }

    protected open fun log(message: String) {
        Log.debug("JsonDownloadTask", message)
    }

    companion object {
        private const val TIMEOUT_MS = 15000
        private val MAX_AGE = Regex("max-age=(\\d+)")
    }
}
