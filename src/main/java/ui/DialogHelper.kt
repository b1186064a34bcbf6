/*
 * Builds and at once shows three kinds of AlertDialog for an Activity, turning button presses and
 * cancellation into plain Kotlin callbacks with localized labels.
 */
package ui

import android.app.Activity
import android.app.AlertDialog
import dialogs.FullVersionDialogBuilder
import i18n.Localization
import java.util.Locale

object DialogHelper {

    fun showAgreementDialog(activity: Activity, message: String?, agreeCallback: () -> Unit,
                            disagreeCallback: () -> Unit, cancelCallback: () -> Unit){
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setPositiveButton(Localization.get("Yes")) {_, _ ->
            agreeCallback.invoke()
        }
        builder.setNegativeButton(Localization.get("No")){_, _ ->
            disagreeCallback.invoke()
        }
        // Cancel fires on a back press or a touch outside the dialog, apart from the No button, so
        // a caller can tell a dismissed dialog from an explicit No.
        builder.setOnCancelListener {
            cancelCallback.invoke()
        }
        val dialog = builder.create()
        dialog.show()
    }

    fun showWarningDialog(activity: Activity, message: String?, yesListener: () -> Unit){
        // The title is upper-cased with the device's default locale, while the positive label is
        // the fixed text OK rather than a localized string.
        val title = Localization.get("Warning").uppercase(Locale.getDefault())
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton("OK") { dialogInterface, i ->
            yesListener.invoke()
        }
        builder.setNegativeButton(Localization.get("Cancel")){dialogInterface, i ->
            dialogInterface.cancel()
        }
        builder.create().show()
    }

    fun showUnlockDialog(activity: Activity){
        val builder = FullVersionDialogBuilder(activity, -1)
        val dialog = builder.create(Localization.get("Get Full Version"),
            Localization.get("All weather stations available in Full Version of YoWindow"),
            Localization.get("Unlock weather station")
        )
        // The action handler only dismisses the dialog, which is captured after create so that the
        // lambda can refer to it.
        builder.setOnAction({dialog.dismiss()})
        dialog.show()
    }
}
