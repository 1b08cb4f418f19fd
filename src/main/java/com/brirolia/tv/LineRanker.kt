/*
 * Probes a list of stream URLs concurrently and orders them by measured download speed and
 * first-response time. Each URL gets a probe on a pool thread: one small GET reads up to 4 KB to
 * tell playlists from direct media, then a second, capped GET fetches the first segment or the URL
 * itself to time throughput. The probe results are merged into one ordering, with unanswered URLs
 * placed last, plus the set of responding indices and a speed map.
 */
package com.brirolia.tv

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * 两级线路排序：
 *  1) 首跳：GET 读前 4KB，判断是否为 m3u8，并记录首跳耗时（ttfb）；
 *  2) 实测带宽：对 m3u8 取第一个分片（或子列表），否则取源本身，
 *     再 GET 读取最多 CAP_BYTES 字节 / CAP_MS 毫秒，按 字节/耗时 算出 KB/s。
 * 流媒体类型的源在排序时额外加权。
 */
object LineRanker {

    private const val UA = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 IPTVApp/1.0"

    /** 每源测速上限：最多读 CAP_BYTES 字节，或读满 CAP_MS。 */
    private const val CAP_BYTES = 500_000   // 500KB
    private const val CAP_MS = 2_500        // 2.5s

    /**
     * A kbps of 1 marks a source that answered the first hop but could not be speed-tested; 0
     * means the timing window measured zero.
     */
    data class Hit(val index: Int, val kbps: Int, val ttfb: Int, val stream: Boolean)

    /** 详细结果：order=全部索引的排序（有响应的在前），alive=有响应的索引集合，kbps=速度图。 */
    data class Ranked(val order: List<Int>, val alive: Set<Int>, val kbps: Map<Int, Int>)

    /**
     * 详细排序：
     *  - order  = 有带宽的按带宽降序（流媒体优先），其余按 TTFB 升序，无响应的排在最后
     *  - alive  = 首跳返回 2xx/3xx 的索引集合
     *  - kbps   = 测速数据
     */
    fun rankDetailed(urls: List<String>, timeoutMs: Int = 3500, proxy: String? = null): Ranked {
        /**
         * With zero or one URL there is nothing to compare, so probing is skipped and every index
         * counts as alive.
         */
        if (urls.size <= 1) return Ranked(urls.indices.toList(), urls.indices.toSet(), emptyMap())
        /**
         * Caps concurrency at 8 threads; extra URLs queue behind them.
         */
        val pool = Executors.newFixedThreadPool(min(urls.size, 8))
        val results = ArrayList<Hit>()
        try {
            val tasks = urls.mapIndexed { i, u -> Callable { probe(i, u, timeoutMs, proxy) } }
            // Tasks still running after the overall timeout are cancelled, and their get throws,
            // so they fall into the unanswered group.
            val futures = pool.invokeAll(tasks, timeoutMs.toLong() + 4000, TimeUnit.MILLISECONDS)
            for (f in futures) {
                try {
                    f.get()?.let { results.add(it) }
                } catch (e: Exception) {
                    // 单个源挂了不影响其他
                }
            }
        } catch (e: Exception) {
        } finally {
            // Interrupts any probe still blocked in network I/O.
            pool.shutdownNow()
        }
        // 排序：有实测带宽的按 kbps 降序（流媒体加权）；没有带宽的按 ttfb 短的在前
        val withBw = results.filter { it.kbps > 0 }
            .sortedByDescending { h -> if (h.stream) h.kbps + 100_000 else h.kbps }
        val onlyHead = results.filter { it.kbps <= 0 }.sortedBy { it.ttfb }
        val orderList = (withBw + onlyHead).map { it.index }
        /**
         * Indices whose probe failed, returned null or was cancelled.
         */
        val unanswered = urls.indices.toSet() - results.map { it.index }.toSet()
        val order = orderList + unanswered.toList()
        val aliveSet = results.map { it.index }.toSet()
        /**
         * Reachability-only hits appear here with 1.
         */
        val kbps = results.associate { it.index to it.kbps }
        return Ranked(order, aliveSet, kbps)
    }

    /**
     * 单源探测：
     *  - 读 m3u8：拿第一个分片（或子列表）去测速
     *  - 读 ts/mp4/直链：直接流式测
     * 单源流量上限：约 4KB + 500KB。
     */
    private fun probe(index: Int, url: String, timeoutMs: Int, proxy: String?): Hit? {
        val t0 = System.currentTimeMillis()
        // 第一跳：GET 拉头部判断 M3U8 结构
        val meta = read(url, timeoutMs, proxy, capBytes = 4096)  // 只要前 4KB，判断 m3u8
        val tMeta = (System.currentTimeMillis() - t0).toInt()
        // A failed connection or a status outside 2xx/3xx makes the source count as not
        // responding.
        if (meta == null || meta.code !in 200..399) return null
        val isM3u8 = meta.ct.contains("mpegurl") || meta.ct.contains("m3u") ||
            String(meta.body, Charsets.ISO_8859_1).contains("#EXT")
        // 选探测目标：m3u8 选第一分片；否则就是自身
        val probeUrl = if (isM3u8) firstSegment(url, String(meta.body, Charsets.ISO_8859_1)) else url
        if (probeUrl == null) {
            // 抓不到分片：只返可达性
            return Hit(index, kbps = 1, ttfb = tMeta, stream = true)
        }
        // 第二跳：实测带宽
        val big = read(probeUrl, timeoutMs, proxy, CAP_BYTES, CAP_MS)
        if (big == null) return Hit(index, kbps = 1, ttfb = tMeta, stream = true)
        // Time spent on the second hop only, since the metadata time is subtracted out.
        val elapsed = (System.currentTimeMillis() - t0) - tMeta
        // Example: 500000 bytes in 2000 ms gives 500000*1000/1024 = 488281, then /2000 = 244 KB/s.
        val kbps = if (elapsed > 0) (big.body.size * 1000 / 1024) / elapsed.toInt() else 0
        return Hit(index, kbps = kbps, ttfb = tMeta, stream = isM3u8 || meta.ct.contains("mp2t") || meta.ct.contains("mpeg"))
    }

    private class Resp(val code: Int, val ct: String, val body: ByteArray)

    private fun read(url: String, timeoutMs: Int, proxy: String?, capBytes: Int, capMs: Int = 0): Resp? {
        var conn: HttpURLConnection? = null
        return try {
            conn = try {
                if (proxy == null) URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
                else URL(url).openConnection(Proxy(Proxy.Type.HTTP, addr(proxy))) as HttpURLConnection
            } catch (e: Exception) { return null }
            conn.requestMethod = "GET"
            conn.connectTimeout = timeoutMs
            // With a cap, CAP_MS also bounds each blocking read.
            conn.readTimeout = if (capMs > 0) capMs else timeoutMs
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", UA)
            // A failure to get a status code returns null instead of a Resp.
            val code = try { conn.responseCode } catch (e: Exception) { return null }
            val ct = (conn.contentType ?: "").lowercase()
            val buf = ArrayList<Byte>(4096)
            if (code in 200..399) {
                // This wall-clock deadline stops the loop even while data keeps arriving.
                val deadline = System.currentTimeMillis() + (if (capMs > 0) capMs else timeoutMs)
                try {
                    conn.inputStream.use { src ->
                        val tmp = ByteArray(16_384)
                        // The size check runs before each read, so the body can exceed capBytes by
                        // up to one 16 KB chunk.
                        while (buf.size < capBytes && System.currentTimeMillis() < deadline) {
                            val n = src.read(tmp)
                            if (n <= 0) break
                            for (i in 0 until n) buf.add(tmp[i])
                        }
                    }
                } catch (e: Exception) { /* 超时也用已读到的 */ }
            }
            // Non-2xx/3xx responses come back with an empty body.
            Resp(code, ct, buf.toByteArray())
        } catch (e: Exception) { null } finally { try { conn?.disconnect() } catch (e: Exception) {} }
    }

    private fun firstSegment(base: String, text: String): String? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // 优先 variant 下一行
        val vIdx = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        // In a master playlist, the line after the first variant tag is the sub-playlist to probe.
        if (vIdx >= 0 && vIdx + 1 < lines.size && lines[vIdx + 1].isUrlish()) {
            return resolve(base, lines[vIdx + 1])
        }
        // 找第一个真实 segment
        val seg = lines.firstOrNull { it.isUrlish() } ?: return null
        if (seg.startsWith("http")) return seg
        val dir = base.substringBeforeLast('/', "")
        return if (seg.startsWith("/")) resolve(base, seg) else "$dir/$seg"
    }

    // 相对地址按列表地址补全（"/" 开头的补到主机根）；补不出就原样返回
    private fun resolve(base: String, s: String) = runCatching { URL(URL(base), s).toString() }.getOrDefault(s)

    private fun String.isUrlish(): Boolean {
        // These are substring checks, so a matching fragment anywhere in the line counts.
        return !this.startsWith("#") && (this.contains(".m3u8") || this.contains(".ts") ||
            this.contains(".mp4") || this.contains("http"))
    }

    private fun addr(hp: String): InetSocketAddress {
        val p = hp.removePrefix("http://").split(":")
        return InetSocketAddress(p[0], if (p.size > 1) p[1].toInt() else 80)
    }
}
