/*
 * Builds two diagnostic strings for the base reporter: a newline-separated list of device and
 * TV-detection values, and a short status suffix. Both reach the activity through a getter that
 * resolves it again on every access.
 */
package app.diagnostics

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import telemetry.Telemetry
import util.RsAndroidUtil
import v4.DeviceProfile
import yo.host.HostApp

class DeviceInfoReporter(private val fragment: DisplayObject) : reporting.BaseDiagnosticsReporter(fragment) {
    /**
     * Resolved again on each access rather than cached in a field.
     */
    private val activity: Activity get() = fragment.host.requireActivity()

    override fun buildDeviceInfo(): String {
        return buildString {
            append("screenLayoutSize=")
            // The mask keeps only the size bits, so this prints a SCREENLAYOUT_SIZE_* value, such
            // as 4 for xlarge.
            append(activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK)
            append("\n")

            // The two isTv sources are printed side by side so that any disagreement between them
            // shows.
            append("DeviceProfile.isTv=")
            append(DeviceProfile.isTv)
            append("\n")

            append("RsAndroidUtil.isTv=")
            append(RsAndroidUtil.isTv(fragment.appContext))
            append("\n")

            val uiModeManager = fragment.appContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            val uiModeType = uiModeManager.currentModeType
            append("uiModeManager.currentModeType=")
            append(uiModeType)
            append("\n")
        }
    }

    // Short status flags: " SD", " !t" when telemetry is unavailable or disabled, " w"
    override fun buildStatusSuffix(): String {
        // The flags are appended in a fixed order, each with a leading space, so a small device
        // with telemetry off yields " SD !t".
        var suffix = ""

        val isSmallDevice = RsAndroidUtil.isSmallDevice(activity)
        if (isSmallDevice) suffix += " SD"

        // Because of short-circuiting, the service is only read once isReady() returns true.
        if (!Telemetry.isReady() || !Telemetry.service.isEnabled) suffix += " !t"

        if (HostApp.Companion.getInstance().isWidgetMode()) suffix += " w"

        return suffix
    }
}
