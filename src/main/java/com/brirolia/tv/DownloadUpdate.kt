/*
 * Fetches the update APK with its MD5 through Boot, posting each progress percentage to the view
 * on the UI thread.
 */
package com.brirolia.tv

import android.widget.TextView
import java.io.File

suspend fun downloadUpdate(activity: MainActivity, info: Boot.Update, view: TextView): File? {
    return Boot.downloadApk(activity, info.url, info.md5) { p ->
        activity.runOnUiThread { view.text = "下载中… $p%" }
    }
}
