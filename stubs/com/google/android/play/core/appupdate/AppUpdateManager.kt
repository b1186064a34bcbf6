package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.os.Handler
import android.os.Looper
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.InstallStatus
import java.util.WeakHashMap

/**
 * Stand-in for the Play in-app update service (Play services are not rebuilt). The store has no
 * newer version unless a test's own call to [StandInAppUpdateManager.setUpdateAvailableForTest]
 * on the application's manager ([AppUpdateManagerFactory.create]) says so, which it may do
 * before the program starts; then an update flow "downloads" it, reporting its states to the
 * listeners on the main looper, and [completeUpdate] installs it.
 */
interface AppUpdateManager {
    fun registerListener(listener: InstallStateUpdatedListener)

    fun unregisterListener(listener: InstallStateUpdatedListener)

    /**
     * Calls back on the main looper with what the store has for this app.
     */
    fun requestUpdateInfo(callback: (AppUpdateInfo) -> Unit)

    /**
     * Starts the update flow; false when the info offers no update.
     */
    @Throws(IntentSender.SendIntentException::class)
    fun startUpdateFlowForResult(info: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int): Boolean

    fun completeUpdate()
}

class AppUpdateInfo(val isUpdateAvailable: Boolean)

object AppUpdateManagerFactory {
    private val managers = WeakHashMap<Context, StandInAppUpdateManager>()

    /**
     * The application's one manager, as the store is one: a test's own call on it (through this
     * factory) sets the store's answer before the program asks.
     */
    @JvmStatic
    fun create(context: Context): AppUpdateManager = managers.getOrPut(context.applicationContext) { StandInAppUpdateManager() }
}

class StandInAppUpdateManager : AppUpdateManager {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<InstallStateUpdatedListener>()
    private var updateAvailable = false
    private var downloaded = false

    fun setUpdateAvailableForTest(value: Boolean) {
        updateAvailable = value
    }

    override fun registerListener(listener: InstallStateUpdatedListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun unregisterListener(listener: InstallStateUpdatedListener) {
        listeners.remove(listener)
    }

    override fun requestUpdateInfo(callback: (AppUpdateInfo) -> Unit) {
        val info = AppUpdateInfo(updateAvailable)
        handler.post { callback(info) }
    }

    /**
     * Play asks the user and downloads in the background. Here the activity, update type and
     * request code are ignored, and both states are posted at once without any download.
     */
    override fun startUpdateFlowForResult(info: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int): Boolean {
        if (!info.isUpdateAvailable) return false
        report(InstallStatus.DOWNLOADING)
        handler.post { downloaded = true }
        report(InstallStatus.DOWNLOADED)
        return true
    }

    /**
     * Play installs the update and restarts the app. Here only the two states are posted, and only
     * once a flow's posted download step has run on the main looper.
     */
    override fun completeUpdate() {
        if (!downloaded) return
        report(InstallStatus.INSTALLING)
        report(InstallStatus.INSTALLED)
    }

    private fun report(status: Int) {
        val state = object : InstallState() {
            override fun installStatus(): Int = status
        }
        handler.post { listeners.toList().forEach { it.onStateUpdate(state) } }
    }
}
