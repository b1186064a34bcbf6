/*
 * Wraps a Play AppUpdateInfo for the app's update API and drives one flexible update through
 * GoogleAppUpdate: an info request, the start, and then a listener on install status.
 */
package appupdate

import android.app.Activity
import android.app.AlertDialog
import com.google.android.play.core.install.InstallStatus
import i18n.Localization
import p5.Log
import update.AppUpdateInfo
import update.UpdatePrompt
import com.google.android.play.core.appupdate.AppUpdateInfo as PlayUpdateInfo

class GoogleAppUpdateInfo(val updateInfo: PlayUpdateInfo) : AppUpdateInfo()

/**
 * Asks Play whether a newer version is there; if so, starts the flexible update, and once it is
 * downloaded offers to restart into it.
 */
class GoogleUpdatePrompt(private val update: GoogleAppUpdate) : UpdatePrompt() {
    private var activity: Activity? = null
    /**
     * Kept as one lambda instance so that the same object can later be removed from
     * onInstallStatus.
     */
    private val onStatus = { status: Int -> onInstallStatus(status) }

    override fun start(activity: Activity) {
        this.activity = activity
        update.manager.requestUpdateInfo { info ->
            Log.i("GoogleUpdatePrompt, update available=${info.isUpdateAvailable}")
            if (info.isUpdateAvailable) {
                // The listener is added before startUpdate, so the statuses of this update reach
                // it.
                update.onInstallStatus.add(onStatus)
                update.startUpdate(GoogleAppUpdateInfo(info), FLEXIBLE, activity, REQUEST_CODE)
            }
        }
    }

    private fun onInstallStatus(status: Int) {
        when (status) {
            // A downloaded update asks the user. Restart calls completeUpdate, and Cancel only
            // closes the dialog.
            InstallStatus.DOWNLOADED -> AlertDialog.Builder(activity)
                .setMessage(Localization.get("An update has been downloaded."))
                .setPositiveButton(Localization.get("Restart")) { _, _ -> update.completeUpdate() }
                .setNegativeButton(Localization.get("Cancel"), null)
                .show()
            // An installed or failed update ends the flow: the listener is removed and the update
            // stops listening.
            InstallStatus.INSTALLED, FAILED -> {
                update.onInstallStatus.remove(onStatus)
                update.stopListening()
            }
        }
    }

    companion object {
        const val REQUEST_CODE = 7
        const val FLEXIBLE = 0
        const val FAILED = 20
    }
}
