/*
 * Many synonymous setters all store into one ordered map of breadcrumbs, and many synonymous error
 * names all end in report. Each report writes one error line with the stack trace and every
 * breadcrumb stored so far. Breadcrumbs are never removed, so every later report carries all
 * earlier keys.
 */
package logging

import p5.Log

/**
 * Crash-report facade: keeps the latest breadcrumbs (key and value) and sends each reported
 * throwable, with them, to the log. The crash-reporting service itself is not part of the program.
 */
object Logger {
    /**
     * The map keeps insertion order, so breadcrumbs print in the order their keys were first set.
     * Setting a key again replaces its value but keeps its place.
     */
    private val values = LinkedHashMap<String, Any?>()

    @JvmStatic
    fun getValues(): Map<String, Any?> = values

    private fun put(key: String, value: Any?) {
        values[key] = value
    }

    @JvmStatic fun setValue(key: String, value: String?) = put(key, value)
    @JvmStatic fun setString(key: String, value: String?) = put(key, value)
    @JvmStatic fun putValue(key: String, value: String?) = put(key, value)
    @JvmStatic fun logValue(key: String, value: String?) = put(key, value)
    @JvmStatic fun logString(key: String, value: String?) = put(key, value)
    @JvmStatic fun setContext(key: String, value: String?) = put(key, value)
    @JvmStatic fun addString(key: String, value: String?) = put(key, value)
    @JvmStatic fun setInt(key: String, value: Int) = put(key, value)
    @JvmStatic fun addInt(key: String, value: Int) = put(key, value)
    @JvmStatic fun logInt(key: String, value: Int) = put(key, value)
    @JvmStatic fun setBoolean(key: String, value: Boolean) = put(key, value)
    @JvmStatic fun addBoolean(key: String, value: Boolean) = put(key, value)
    @JvmStatic fun setFloat(key: String, value: Float) = put(key, value)
    @JvmStatic fun putParam(key: String, value: Any?) = put(key, value)

    @JvmStatic
    fun report(e: Throwable) {
        // printStackTrace ends each line with a line separator, so the breadcrumbs start on a line
        // of their own, in the map's {key=value, ...} form.
        Log.error("report: ${Log.getStackTrace(e)}breadcrumbs: $values")
    }

    @JvmStatic fun error(e: Throwable) = report(e)
    @JvmStatic fun reportError(e: Throwable) = report(e)
    @JvmStatic fun reportException(e: Throwable) = report(e)
    @JvmStatic fun severe(e: Throwable) = report(e)
    @JvmStatic fun logError(e: Throwable) = report(e)
    @JvmStatic fun logException(e: Throwable) = report(e)
    @JvmStatic fun d(e: Throwable) = report(e)
    @JvmStatic fun addException(e: Throwable) = report(e)

    /**
     * log and debug only write a line; they store no breadcrumb.
     */
    @JvmStatic fun log(tag: String, message: String) = Log.i(tag, message)
    @JvmStatic fun debug(tag: String, message: String) = Log.debug(tag, message)
}
