/*
 * Shows alert dialogs on an activity. Dialogs built through buildAndShowDialog are tracked in
 * currentDialog, so each new one dismisses the previous one before it appears. The public show
 * methods pick the icon, labels and callbacks and pass them down. showViewDialog builds its own
 * dialog with a custom view and stays outside that tracking.
 */
package com.tellador.ui

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.view.View
import com.tellador.radio.R

object DialogHelper {
    private var currentDialog: AlertDialog? = null

    private fun dismissCurrentDialog() {
        currentDialog?.let { dialog ->
            if (dialog.isShowing) {
                // An IllegalArgumentException from dismiss is swallowed, so the new dialog is
                // still shown.
                try {
                    dialog.dismiss()
                } catch (ignored: IllegalArgumentException) {
                }
            }
        }
    }

    private fun buildAndShowDialog(
        activity: Activity?,
        title: String? = null,
        text: String? = null,
        icon: Int = 0,
        positiveLabel: Int = android.R.string.ok,
        negativeLabel: Int = 0,
        positive: () -> Unit = {},
        negative: () -> Unit = {}
    ) {
        // For a null or finishing activity nothing is shown, no callback runs and the previous
        // dialog stays.
        if (activity == null || activity.isFinishing) return

        val dialogBuilder = AlertDialog.Builder(activity)
            .setMessage(text)
            .setPositiveButton(positiveLabel) { dialog, _ ->
                dialog.dismiss()
                positive()
            }
            .also {
                // A label of 0 means no negative button, and an icon of 0 likewise means no icon.
                if (negativeLabel != 0) {
                    it.setNegativeButton(negativeLabel) { dialog, _ ->
                        dialog.dismiss()
                        negative()
                    }
                }
                if (title != null) it.setTitle(title)
                if (icon != 0) it.setIcon(icon)
            }

        // The old dialog is dismissed only after the new one is built, just before it shows.
        dismissCurrentDialog()
        currentDialog = dialogBuilder.create()
        currentDialog?.show()
    }

    fun showPositiveDialog(activity: Activity?, title: String?, text: String, positive: () -> Unit) {
        buildAndShowDialog(activity, title, text, R.drawable.ic_info_black_24dp, android.R.string.ok, positive = positive)
    }

    fun showInfoDialog(activity: Activity?, text: String) {
        // The info variant has no title and an empty OK callback.
        showPositiveDialog(activity, null, text, {})
    }

    fun showErrorDialog(activity: Activity?, text: String) {
        showTitledErrorDialog(activity, null, text)
    }

    fun showTitledErrorDialog(activity: Activity?, title: String?, text: String) {
        // This uses the default OK label and no negative button.
        buildAndShowDialog(activity, title, text, R.drawable.ic_error_black_24dp)
    }

    fun showViewDialog(activity: Activity?, title: String, view: View, callback: () -> Boolean) {
        activity ?: return
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                Utils2.hideKeyboard(view.findFocus())
                dialog.dismiss()
            }
            .create()
        dialog.show()
        // Set after show: a builder button listener always dismisses, so a refused value could not keep it open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            Utils2.hideKeyboard(view.findFocus())
            // The keyboard is hidden in either case, but only a true result closes the dialog.
            if (callback()) dialog.dismiss()
        }
    }
}
