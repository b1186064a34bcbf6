/*
 * Formats messages as "[tag]: text" and sends them to the platform logger or the report log under
 * one fixed channel name, unless the shared enabled switch is off.
 */
package logging

import p5.Log
import reporting.ReportLog
import java.util.Locale

object SkyEraserLog {

    @JvmField
    var enabled = true

    @JvmStatic
    fun logDebug(tag: String?, message: String, vararg args: Any?) {
        if(!enabled) return

        var msg = message
        // Arguments are applied with Locale.US only when some are passed, so a message with a
        // literal % and no arguments goes through unchanged; logDebug("Sky", "n=%d", 3) gives
        // "[Sky]: n=3", and a null tag prints as "[null]".
        if (args.isNotEmpty()) {
            msg = String.format(Locale.US, message, *args)
        }
        msg = String.format("[%s]: %s", tag, msg)
        Log.debug("AuthorLandscape.SkyEraser", msg)
    }

    @JvmStatic
    fun logInfo(tag: String?, message: String, vararg args: Any?) {
        if(!enabled) return
        var msg = message
        if (args.isNotEmpty()) {
            msg = String.format(Locale.US, message, *args)
        }
        msg = String.format("[%s]: %s", tag, msg)
        ReportLog.info("AuthorLandscape.SkyEraser", msg)
    }

    @JvmStatic
    fun logWarning(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return
        var msg = message
        if(args.isNotEmpty()){
            msg = String.format(Locale.US, message, *args)
        }
        msg = String.format("[%s]: %s", tag, msg)
        logDebug("AuthorLandscape.SkyEraser", msg)
    }

    /**
     * Exceptions are reported even while enabled is false.
     */
    @JvmStatic
    fun logException(exception: Throwable?) {
        ReportLog.exception(exception)
    }
}
