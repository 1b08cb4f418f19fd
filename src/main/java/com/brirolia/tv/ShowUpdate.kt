package com.brirolia.tv

import android.app.AlertDialog
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the download on the IO dispatcher, then, back on the calling context, closes the dialog and
 * installs the file or shows a failure toast.
 */
suspend fun showUpdate(activity: MainActivity, dialog: AlertDialog, info: Boot.Update, view: TextView) {
    val file = withContext(Dispatchers.IO) { downloadUpdate(activity, info, view) }
    // The dialog closes on both success and failure.
    dialog.dismiss()
    if (file == null) {
        Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
    } else {
        activity.installApk(file)
    }
}
