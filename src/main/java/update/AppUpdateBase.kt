/*
 * Declares what an app-update implementation provides. startUpdate launches the flow for an
 * activity, install progress reaches listeners of onInstallStatus, completeUpdate installs, and
 * stopListening detaches from the service. AppUpdateInfo and UpdatePrompt are base types for
 * implementations to extend.
 */
package update

import android.app.Activity
import rs.lib.mp.event.EventDispatcher

/**
 * An app-update service: starts the update flow, tells the install states through
 * [onInstallStatus] (the service's codes; 20 when the flow failed) and installs the downloaded
 * update.
 */
abstract class AppUpdateBase {
    val onInstallStatus = EventDispatcher()

    abstract fun completeUpdate()

    abstract fun stopListening()

    abstract fun createPrompt(): UpdatePrompt

    abstract fun startUpdate(appUpdateInfo: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int)

    /**
     * The update flow ended without the update, e.g. the user declined it.
     */
    abstract fun notifyFailed()
}

/**
 * What the service tells about an available update.
 */
open class AppUpdateInfo

/**
 * Offers the user an update, when there is one, over the activity.
 */
abstract class UpdatePrompt {
    abstract fun start(activity: Activity)
}
