/*
 * Shows a dialog with the message set before start; on OK it asks for background location through
 * the permission helper. Every path ends in finish, which stores resultCode and then dispatches
 * onFinish, so listeners read resultCode inside their handler. The Cancel button cancels the
 * dialog, so it ends through the cancel listener just as a back press does.
 */
package yo.host

import android.Manifest
import android.app.AlertDialog
import i18n.Localization
import id.PermissionHelper
import rs.lib.mp.event.EventDispatcher

/**
 * The background-location notice: tells the user why a widget of the home location needs the
 * location all the time, then asks for that permission. [resultCode] tells how it ended:
 * [RESULT_GRANTED], [RESULT_DENIED], or [RESULT_CANCELLED] when the user backed out.
 */
class Host(private val permissionHelper: PermissionHelper, private val requestCode: Int) {
    val onFinish = EventDispatcher()
    /**
     * 0 until the dialog ends, which is none of the three result codes.
     */
    var resultCode = 0
        private set
    private var message = ""

    fun setMessage(value: String) {
        message = value
    }

    /**
     * Reads message once, when the dialog is built.
     */
    fun start() {
        AlertDialog.Builder(permissionHelper.activity)
            .setMessage(message)
            .setPositiveButton(Localization.get("OK")) { _, _ -> requestPermission() }
            .setNegativeButton(Localization.get("Cancel")) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { finish(RESULT_CANCELLED) }
            .show()
    }

    private fun requestPermission() {
        permissionHelper.request(Manifest.permission.ACCESS_BACKGROUND_LOCATION, requestCode) { granted ->
            finish(if (granted) RESULT_GRANTED else RESULT_DENIED)
        }
    }

    private fun finish(code: Int) {
        resultCode = code
        onFinish.dispatch(Unit)
    }

    companion object {
        const val RESULT_GRANTED = 1
        const val RESULT_DENIED = 2
        const val RESULT_CANCELLED = 3
    }
}
