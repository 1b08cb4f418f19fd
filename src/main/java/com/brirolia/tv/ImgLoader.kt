/*
 * Loads remote images into ImageViews off the main thread. into first checks an in-memory LRU
 * keyed by URL; on a miss it submits a task to a four-thread pool. That task calls decode, caches
 * the bitmap and posts it back to the main thread. decode tries a direct fetch and the proxy route
 * in the order set by preferProxy, and the view's tag keeps a recycled view from showing an image
 * for a URL it no longer holds.
 */
package com.brirolia.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 海报加载：直连与图片代理两条路——
 *  1) 直连抓取，<1200 字节当占位图丢弃；
 *  2) 失败时走图片代理（PIC 端点，带 key）。
 * 内存 LRU + 4 线程池。
 */
object ImgLoader {
    private const val PIC_BASE = "http://203.0.113.10:8080/pic/"
    private const val PIC_KEY = "YOUR_PIC_KEY"
    private const val UA = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 IPTVApp/1.0"

    // true = 先走图片代理，失败再直连；false = 先直连，失败再走代理
    @Volatile
    var preferProxy = false

    fun clearMemory() {
        cache.evictAll()
    }

    private val pool: ExecutorService = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    /**
     * The budget is 8 MiB counted in bitmap bytes, so a 320x180 ARGB_8888 bitmap uses 230,400
     * bytes of it.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun into(iv: ImageView, url: String, targetW: Int = 320) {
        // The tag is set before the cache check, so an older pending load for this view sees a
        // different tag and skips setting its bitmap.
        iv.tag = url
        cache[url]?.let { iv.setImageBitmap(it); return }
        pool.submit {
            // Failed loads are not cached, so a later call for the same URL tries the network
            // again.
            val bmp = decode(url, targetW) ?: return@submit
            cache.put(url, bmp)
            main.post { if (iv.tag == url) iv.setImageBitmap(bmp) }
        }
    }

    private fun decode(url: String, targetW: Int): Bitmap? {
        return if (preferProxy) viaProxy(url, targetW) ?: fetch(url, targetW)
        else fetch(url, targetW) ?: viaProxy(url, targetW)
    }

    private fun viaProxy(url: String, targetW: Int): Bitmap? {
        val m = Regex("^(https?)://(.+)$").find(url) ?: return null
        val scheme = m.groupValues[1]; val hostAndPath = m.groupValues[2]
        val sep = if (url.contains('?')) "&" else "?"
        return fetch("$PIC_BASE$scheme/$hostAndPath${sep}pk=$PIC_KEY", targetW)
    }

    private fun fetch(url: String, targetW: Int): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", UA)
            val bytes = conn.inputStream.use { it.readBytes() }
            // A body under 1200 bytes returns null, so decode falls through to the other route.
            if (bytes.size < 1200) return null
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // The sample doubles until the scaled width is at most twice targetW: a 2000-px-wide
            // image with targetW 320 ends at sample 4 (500 ≤ 640). If the bounds decode fails,
            // outWidth is -1 and sample stays 1.
            while (opts.outWidth / sample > targetW * 2) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: Exception) {
            // Timeouts, malformed URLs and HTTP error statuses (inputStream throws on those) all
            // return null.
            null
        } finally {
            conn?.disconnect()
        }
    }
}
