package com.soldarel.connect.util

import android.app.Activity
import android.app.Dialog
import com.soldarel.connect.custom.CustomProgressDialog

/**
 * A "please wait" spinner shown over an activity while a call is in progress.
 */
class AppWaitDialog(private val activity: Activity) {

    private val dialog: Dialog = CustomProgressDialog.showProgressDialog(activity)

    fun show() {
        if (!activity.isFinishing && !dialog.isShowing) dialog.show()
    }

    fun hide() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
