/*
 * Runs a bundled proxy binary as a child process and talks to its local HTTP control API. start
 * writes the YAML config into filesDir/proxy only when it has changed. If the API is not already
 * up, start launches the binary with that directory and polls isUp until the API answers. api and
 * apiPut are GET and JSON PUT helpers for the same API that return null or false on any failure,
 * and stop destroys the process held in proc.
 */
package com.brirolia.tv

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 本地代理内核：随 app 打包的 mihomo (nativeLibraryDir/libmihomo.so)，后台拉起，
 * 暴露 17890(mixed) 与控制 API 19090。
 */
object Kernel {
    const val MIXED_PORT = 17890
    const val API_PORT = 19090
    const val PROXY_URL = "http://127.0.0.1:$MIXED_PORT"
    const val GROUP = "TVEXIT"
    private const val API = "http://127.0.0.1:$API_PORT"

    /**
     * When start finds the API already up, it returns without setting this, so stop has no process
     * to destroy.
     */
    private var proc: Process? = null

    fun bin(ctx: Context) = ctx.applicationInfo.nativeLibraryDir + "/libmihomo.so"
    fun hasBin(ctx: Context) = File(bin(ctx)).exists()
    /**
     * mkdirs runs on every call, so callers can write into the returned directory without checking
     * that it exists.
     */
    fun dir(ctx: Context): File = File(ctx.filesDir, "proxy").apply { mkdirs() }

    /** 内核 API 是否在线 */
    fun isUp() = api("/version", 1200, 4000) != null

    fun stop() {
        try { proc?.destroy() } catch (_: Exception) {}
        proc = null
    }

    /** 配置有变时写入 config.yaml；内核不在线时拉起并等待其上线。在线返回 true，失败返回 false */
    @Throws(IOException::class)
    fun start(ctx: Context, yaml: String): Boolean {
        if (yaml.isBlank()) return false
        val d = dir(ctx)
        val cfg = File(d, "config.yaml")
        val old = if (cfg.exists()) cfg.readText() else ""
        if (!isUp() && old == yaml && !hasBin(ctx)) return false
        // The file is written before the isUp check, so a kernel that is already running gets the
        // new file on disk, but this method does not ask it to reload.
        if (old != yaml) cfg.writeText(yaml)
        if (isUp()) return true
        if (!hasBin(ctx)) return false
        return try {
            val pb = ProcessBuilder(bin(ctx), "-d", d.absolutePath)
            pb.redirectErrorStream(true)
            // stdout and stderr share kernel.log through one writer, truncated on each start.
            pb.redirectOutput(File(d, "kernel.log"))
            pb.environment()["HOME"] = d.absolutePath
            proc = pb.start()
            var i = 0
            // Polling stops after 25 tries with 300 ms sleeps, about 7.5 s plus each isUp timeout.
            while (i < 25 && !isUp()) {
                Thread.sleep(300)
                i++
            }
            // A kernel whose API never came up is not left running.
            isUp().also { if (!it) stop() }
        } catch (_: Exception) { false }
    }

    fun api(path: String, connectMs: Int = 1500, readMs: Int = 3000): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(API + path).openConnection() as HttpURLConnection
            conn.connectTimeout = connectMs; conn.readTimeout = readMs
            // A non-2xx status also returns null, so callers cannot tell an unreachable API from
            // an error reply.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null } finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }
    /** 向控制 API 发送 JSON PUT 请求，2xx 返回 true */
    fun apiPut(path: String, body: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(API + path).openConnection() as HttpURLConnection
            conn.requestMethod = "PUT"; conn.connectTimeout = 1500; conn.readTimeout = 4000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray() encodes the body as UTF-8.
            conn.outputStream.use { it.write(body.toByteArray()) }
            conn.responseCode in 200..299
        } catch (_: Exception) { false } finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }
}
