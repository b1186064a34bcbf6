package appupdate

import android.app.Activity
import android.content.DialogInterface
import app.MainScreenFixture
import com.google.android.play.core.appupdate.StandInAppUpdateManager
import com.google.android.play.core.install.InstallStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GoogleAppUpdateTest {
    private val update = GoogleAppUpdate()
    private val manager = update.manager as StandInAppUpdateManager
    private val statuses = ArrayList<Int>()

    /**
     * After this helper the download has already reported DOWNLOADING and then DOWNLOADED, because
     * idling runs every queued step up to the dialog.
     */
    private fun prompt() {
        manager.setUpdateAvailableForTest(true)
        update.onInstallStatus.add { status: Int -> statuses.add(status) }
        update.createPrompt().start(Robolectric.buildActivity(Activity::class.java).setup().get())
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun promptsRelaysTheStatesAndCompletesTheUpdate() {
        prompt()
        assertEquals(listOf(InstallStatus.DOWNLOADING, InstallStatus.DOWNLOADED), statuses)
        // The positive button of the latest dialog confirms the install; the next idle then
        // delivers INSTALLED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(InstallStatus.INSTALLED, statuses.last())
    }

    @Test
    fun theProgramsStartPromptsForTheStoresUpdate() {
        // The store's answer is set before MainActivity starts.
        manager.setUpdateAvailableForTest(true)
        val f = MainScreenFixture()
        // The listener is added only after the program has started, so the download states
        // reported earlier are missed. Only INSTALLING and INSTALLED follow the click.
        checkNotNull(f.activity.appUpdate).onInstallStatus.add { status: Int -> statuses.add(status) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("An update has been downloaded.", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // One frame lets the click's completion run before statuses is read.
        f.frames(1)
        assertEquals(listOf(InstallStatus.INSTALLING, InstallStatus.INSTALLED), statuses)
        f.close()
    }

    @Test
    fun aFailedFlowIsReportedAndStopsTheRelay() {
        prompt()
        update.notifyFailed()
        // notifyFailed passes status 20 to the listeners.
        assertEquals(20, statuses.last())
        manager.completeUpdate()
        ShadowLooper.idleMainLooper()
        // The relay has stopped, so completing the update adds nothing and the last status stays
        // 20.
        assertEquals(20, statuses.last())
    }
}
