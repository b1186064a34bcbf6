package analytics

import p5.Log

/**
 * Stand-in for the app's analytics service (not rebuilt): it writes each event to the log.
 */
object Analytics {
    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        Log.i("Analytics", "event $name ${params ?: ""}")
    }
}
