/*
 * Answers device-kind questions from the global context; with no context yet, isTv is false.
 */
package v4

import android.content.pm.PackageManager
import p5.Platform

/**
 * What kind of device the program runs on: a TV is a device with the TV (leanback) feature.
 */
object DeviceProfile {
    val isTv: Boolean
        get() = Platform.context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ?: false
}
