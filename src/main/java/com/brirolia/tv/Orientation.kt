/*
 * Sets the activity's orientation from the saved "auto_rotate" flag: full sensor rotation when it
 * is on (the default), portrait when it is off. apply does nothing on devices without an
 * accelerometer, leaving the orientation unchanged.
 */
package com.brirolia.tv

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager

// 自动旋转: 偏好「自动/竖屏」+ 感应器存在时生效，静默生效无弹窗
object Orientation {
    fun resolve(activity: Activity): Int {
        val pref = activity.getSharedPreferences("tv_state", Context.MODE_PRIVATE)
        return if (pref.getBoolean("auto_rotate", true))
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    // 无感应器时不设置
    fun apply(activity: Activity) {
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) return
        activity.requestedOrientation = resolve(activity)
    }
}
