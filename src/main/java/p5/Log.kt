/*
 * Every method leads into write with an Android priority and a tag, "yo" when none is given. The
 * many names are synonyms for the info, debug, warn and error levels.
 */
package p5

import java.io.PrintWriter
import java.io.StringWriter

/**
 * The program's logging facade. Lines go to android.util.Log; where the Android runtime is not
 * there (a plain JVM), they go to the standard output instead.
 */
object Log {
    private const val TAG = "yo"

    private fun write(level: Int, tag: String, message: String) {
        try {
            android.util.Log.println(level, tag, message)
        } catch (e: Throwable) {
            // On a plain JVM, android.util.Log is either missing (NoClassDefFoundError, a
            // LinkageError) or a stub that throws a RuntimeException; any other throwable is
            // rethrown.
            if (e !is RuntimeException && e !is LinkageError) throw e
            // Android priorities run from VERBOSE 2 to ASSERT 7, so WARN (5) gives W. Levels 0 and
            // 1 give ?, and coerceIn keeps other values inside the string.
            val letter = "??VDIWEA"[level.coerceIn(0, 7)]
            println("$letter/$tag: $message")
        }
    }

    @JvmStatic fun i(message: String) = write(android.util.Log.INFO, TAG, message)

    @JvmStatic fun i(tag: String, message: String) = write(android.util.Log.INFO, tag, message)

    @JvmStatic fun info(message: String) = i(message)

    @JvmStatic fun it(message: String) = i(message)

    @JvmStatic fun log(message: String) = i(message)

    @JvmStatic fun print(message: String) = i(message)

    @JvmStatic fun printTagged(tag: String, message: String) = i(tag, message)

    @JvmStatic fun tagged(tag: String, message: String) = i(tag, message)

    @JvmStatic fun debug(message: String) = write(android.util.Log.DEBUG, TAG, message)

    @JvmStatic fun debug(tag: String, message: String) = write(android.util.Log.DEBUG, tag, message)

    /**
     * Logs only when the flag (e.g. [Debug.ads]) is on.
     */
    @JvmStatic fun debug(enabled: Boolean, message: String) {
        if (enabled) debug(message)
    }

    @JvmStatic fun w(message: String) = write(android.util.Log.WARN, TAG, message)

    @JvmStatic fun warn(message: String) = w(message)

    @JvmStatic fun warning(message: String) = w(message)

    @JvmStatic fun warning(tag: String, message: String) = write(android.util.Log.WARN, tag, message)

    @JvmStatic fun error(message: String) = write(android.util.Log.ERROR, TAG, message)

    /**
     * Logs the whole stack trace at error level under the default tag.
     */
    @JvmStatic fun error(e: Throwable) = error(getStackTrace(e))

    @JvmStatic fun severe(tag: String, message: String) = write(android.util.Log.ERROR, tag, message)

    @JvmStatic
    fun getStackTrace(e: Throwable): String {
        val out = StringWriter()
        // printStackTrace also prints the causes and any suppressed exceptions.
        e.printStackTrace(PrintWriter(out))
        return out.toString()
    }

    /**
     * The whole stack trace, or only the exception's own line when [full] is false.
     */
    @JvmStatic
    fun stackTrace(e: Throwable, full: Boolean): String = if (full) getStackTrace(e) else e.toString()
}
