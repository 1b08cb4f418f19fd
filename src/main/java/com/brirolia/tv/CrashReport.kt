package com.brirolia.tv

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 线上崩溃回报：未捕获异常 → 把堆栈 POST 到后端 /crash。
 * 设备识别码复用 AuthGate。
 */
object CrashReport {
    private const val ENDPOINT = "http://crash.example/crash"
    @Volatile private var reported = false

    fun install(ctx: Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The report is sent before the previous handler runs, because that handler usually ends
        // the process. It goes out on its own thread, since the crashing one may be the main thread
        // where network is refused, and is waited for. Every failure is swallowed so the previous
        // handler still gets called.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // 另起线程发并等它发完（进程马上死），失败也吞掉
            val s = Thread { try { sendReport(ctx, e) } catch (_: Throwable) {} }
            try { s.start(); s.join(10_000) } catch (_: Throwable) {}
            prev?.let { try { it.uncaughtException(t, e) } catch (_: Throwable) {} }
        }
    }

    private fun sendReport(ctx: Context, e: Throwable) {
        // Only the first crash in a process is reported; any later exception, including one raised
        // while reporting, skips the upload.
        if (reported) return; reported = true
        val stack = StringWriter().also { e.printStackTrace(PrintWriter(it)) }
            .toString().take(4500)
        // 落盘一份本地日志，哪怕上报失败也能事后从 /sdcard/Android/data/…/files/crash-*.txt 拿到
        runCatching {
            val f = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            File(f, "crash-${System.currentTimeMillis()}.txt").writeText(stack)
        }
        val dev = AuthGate.deviceCode(ctx)
        val ver = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (_: Throwable) { "?" }
        try {
            // Only os and stack are URL-encoded, so dev and ver must never contain & or =.
            val body = "dev=$dev&ver=$ver&os=" + URLEncoder.encode(
                "API${Build.VERSION.SDK_INT} ${Build.MANUFACTURER}/${Build.MODEL}", "UTF-8") +
                "&stack=" + URLEncoder.encode(stack, "UTF-8")
            val c = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 4000; readTimeout = 4000; doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            c.outputStream.use { it.write(body.toByteArray()) }
            c.responseCode                      // 触发发送
            c.disconnect()
        } catch (_: Throwable) {}
    }
}
