/*
 * Restores the saved skin and installs crash recording at process start.
 */
package com.brirolia.tv

import android.app.Application

class TvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 冷启动即套用上次保存的日夜皮肤
        Theme.apply(this)
        // 安装崩溃记录
        CrashReport.install(this)
    }
}
