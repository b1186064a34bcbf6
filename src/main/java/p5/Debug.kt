/*
 * Global switches read by other code, such as development and isTest for the menu's Video capture
 * and Test rows. The logging helpers here write only while enabled is on.
 */
package p5

/**
 * Debug switches of the program; all off in a release run. The time multipliers stay 1, since
 * timers divide by them.
 */
object Debug {
    @JvmField
    var enabled = false

    val isEnabled: Boolean
        get() = enabled

    @JvmField var DEV = false
    @JvmField var development = false
    @JvmField var isTest = false
    @JvmField var isPreloadMode = false
    @JvmField var isBeta = false
    @JvmField var logEnabled = false
    @JvmField var disableFocus = false
    @JvmField var isTimeFrozen = false

    /**
     * Ads logging, the first argument of [Log.debug].
     */
    @JvmField var ads = false

    @JvmField var timeFactor = 1f
    @JvmField var timeScale = 1f
    @JvmField var timeSpeed = 1f
    @JvmField var speedDivisor = 1f

    @JvmStatic
    fun info(tag: String, message: String) {
        // enabled starts off, so these calls write nothing in a run that never sets it.
        if (enabled) Log.i(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        if (enabled) Log.debug(tag, message)
    }

    @JvmStatic
    fun log(message: String) {
        if (enabled) Log.debug(message)
    }
}
