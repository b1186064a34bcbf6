/*
 * Connects a RewardedVideoWithFallbackViewModel to Android UI. Its wait events show a loading
 * dialog with a seconds countdown, update the countdown and dismiss the dialog. show() subscribes
 * handlers for rewarded video, interstitial and finish before asking the view model to show, and
 * the finish handler removes all three again. Cancelling the dialog finishes with result 6 and
 * cancels the view model.
 */
package ads.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView

import android.app.AlertDialog

import java.util.concurrent.TimeUnit

import debug.Assert

import i18n.Localization

import yo.app.R

import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

class RewardedAdController(private val activity: Activity) {
    val viewModel = RewardedVideoWithFallbackViewModel()

    private var dialog: AlertDialog? = null

    /**
     * Set only in showLoadingDialog, so a tick arriving before a wait start would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var progressText: TextView

    /**
     * dispose removes these same three handlers, which works because Kotlin bound references to
     * the same function and receiver compare equal.
     */
    init {
        viewModel.onAdLoadWaitStarted.add(::showLoadingDialog)
        viewModel.onAdLoadWaitTick.add(::updateProgressText)
        viewModel.onAdLoadWaitFinished.add(::dismissDialog)
    }

    /**
     * Runs on onFinish and removes the three handlers show() added, itself included, so each
     * finished show leaves no show subscriptions behind.
     */
    private fun subscribeToShowEvents(value: Any?) {
        with(viewModel) {
            onShowRewardedVideo.remove(this@RewardedAdController::showRewardedVideo)
            onShowInterstitial.remove(this@RewardedAdController::showInterstitial)
            onFinish.remove(this@RewardedAdController::subscribeToShowEvents)
        }
    }

    private fun showLoadingDialog(value: Any?) {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.ad_wait_dialog, null, false)
        progressText = view.findViewById(R.id.progress_text)

        // 10000 ms converts to 10 seconds, so the text "10" is passed to Localization.get.
        val waitTimeText = Localization.get(
            TimeUnit.MILLISECONDS.toSeconds(10000L).toString()
        )

        progressText.text = waitTimeText

        builder.setView(view)
        builder.setOnCancelListener { onDialogCancelled(it) }

        val dlg = builder.create()
        // A transparent window background means only the inflated layout is drawn.
        checkNotNull(dlg.window).setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.show()
        dialog = dlg
    }

    private fun onDialogCancelled(di: DialogInterface) {
        viewModel.finish(RewardedVideoResult(6))
        viewModel.cancel()
    }

    private fun dismissDialog(value: Any?) {
        // Assert.check reports a dismiss with no dialog; the safe call then skips the dismiss.
        Assert.check(dialog != null, "Dialog null")
        dialog?.dismiss()
        dialog = null
    }

    private fun updateProgressText(value: Any?) {
        // For example, with waitedSeconds at 3 this shows 10 - 3 = "7".
        progressText.text =
            (TimeUnit.MILLISECONDS.toSeconds(10000L) - viewModel.waitedSeconds).toString()
    }

    /**
     * The cast throws ClassCastException if the owner is of another type.
     */
    private fun showInterstitial(value: Any?) {
        (viewModel.interstitialOwner as AndroidInterstitialOwner).show(activity)
    }

    private fun showRewardedVideo(value: Any?) {
        (viewModel.rewardedVideoOwner as AndroidRewardedVideoOwner).show(activity)
    }

    fun dispose() {
        viewModel.onAdLoadWaitStarted.remove(::showLoadingDialog)
        viewModel.onAdLoadWaitTick.remove(::updateProgressText)
        viewModel.onAdLoadWaitFinished.remove(::dismissDialog)
        viewModel.dispose()
    }

    /**
     * The handlers are added before viewModel.show() so that events raised during that call are
     * received.
     */
    fun show() {
        with(viewModel) {
            onShowRewardedVideo.add(this@RewardedAdController::showRewardedVideo)
            onShowInterstitial.add(this@RewardedAdController::showInterstitial)
            onFinish.add(this@RewardedAdController::subscribeToShowEvents)
            show()
        }
    }
}
