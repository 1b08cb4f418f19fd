/*
 * Probes whether a stream URL answers over a direct connection that bypasses any proxy, and stores
 * one yes/no result with its time in SharedPreferences. hkDirect runs ok over candidates in order,
 * cached returns the stored result only while it is fresh and null otherwise, and save writes the
 * result with the time that cached measures against.
 */
package com.brirolia.tv

import android.content.Context
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.Locale

/**
 * 直连探测：不走代理，客户端直接对港直源地址发起探测。
 *  - 结果缓存于 pref，30 分钟内有效。
 */
object DirectProbe {
    private const val PREF = "tv_direct"
    private const val KEY_OK = "hk_direct"
    private const val KEY_TIME = "hk_direct_time"
    private const val FRESH_MS = 30L * 60 * 1000  // 30分钟有效

    /** 快速判定 url 是否直连可达。不可达则返回 false。 */
    fun ok(url: String, ms: Int = 3000): Boolean = runCatching {
        val c = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = ms; c.readTimeout = ms
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 IPTVApp/1.0")
        // A server that honours the range replies 206, which still passes the 200..399 check
        // below.
        c.setRequestProperty("Range", "bytes=0-4095")   // 只拿头几 KB
        try {
            val code = c.responseCode
            if (code !in 200..399) return false
            val ct = (c.contentType ?: "").lowercase(Locale.ROOT)
            // Substring match, so types such as application/vnd.apple.mpegurl or video/mp2t pass
            // without reading the body.
            if ("mpegurl" in ct || "mp2t" in ct || "m3u" in ct || "mpeg" in ct || "mp4" in ct) return true
            // 类型不明：读前 2048 字节，看是否为 m3u8 文本
            val body = runCatching {
                c.inputStream.use { input ->
                    val buf = ByteArray(2048)
                    var n = 0
                    // read may return fewer bytes than asked, so it loops until 2048 bytes or end
                    // of stream.
                    while (n < 2048) {
                        val r = input.read(buf, n, 2048 - n)
                        if (r < 0) break
                        n += r
                    }
                    buf.copyOf(n)
                }
            }.getOrElse { ByteArray(0) }
            // ISO_8859_1 maps each byte to one char, so any bytes decode; #EXT starts m3u8 tags
            // such as #EXTM3U.
            String(body, Charsets.ISO_8859_1).contains("#EXT")
        } finally { runCatching { c.disconnect() } }
    }.getOrElse { _ -> false }

    /** 给定港直候选，逐个试，任一通 → true。 */
    fun hkDirect(urls: List<String>, ms: Int = 2600): Boolean {
        if (urls.isEmpty()) return false
        for (u in urls) if (ok(u, ms)) return true
        return false
    }

    /** 读缓存：null=无新鲜缓存须探测；true/false=直接用。 */
    fun cached(ctx: Context): Boolean? {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing time reads as 0, so the age is huge and the cache counts as stale.
        if (System.currentTimeMillis() - p.getLong(KEY_TIME, 0L) > FRESH_MS) return null
        if (!p.contains(KEY_OK)) return null
        return p.getBoolean(KEY_OK, false)
    }
    fun save(ctx: Context, direct: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_OK, direct).putLong(KEY_TIME, System.currentTimeMillis()).apply()
    }
}
