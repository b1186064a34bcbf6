/*
 * Asks Android what kind of device and screen the app runs on.
 */
package util

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * isTv here asks the UI mode service, unlike DeviceProfile.isTv, which checks the leanback
 * feature. In isSmallDevice, `and` binds tighter than ==, so the mask keeps only the size bits of
 * screenLayout before the comparison.
 */
object RsAndroidUtil {
    /**
     * The device runs as a television.
     */
    @JvmStatic
    fun isTv(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * The screen is of the small size class.
     */
    @JvmStatic
    fun isSmallDevice(activity: Activity): Boolean =
        activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_SMALL
}
