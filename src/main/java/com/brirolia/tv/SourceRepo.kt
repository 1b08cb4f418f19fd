/*
 * Builds the channel list by fetching a list of playlist URLs from the first mirror that answers,
 * downloading every playlist in parallel, and merging the parsed channels by name with capped URL
 * lists. Hong Kong, Macau and Taiwan entries from a separate playlist are folded in under
 * normalized names. Unless such a channel already exists, it is flagged as needing the channel
 * proxy. Channels are then filtered by proxy readiness and a hide regex. A non-empty result is
 * written to a cache file, and an empty one falls back to that cache. load blocks on network I/O
 * and returns the items with a status line.
 */
package com.brirolia.tv

import android.content.Context
import android.util.Base64
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

// 源仓库加载：
//   远端源清单（sources.txt）→ 全量抓取 → Categorizer 归类去重
//   → 港澳台源合成频道 → 隐藏正则 → 过期缓存兜底
object SourceRepo {

    /**
     * Kept in the app's files directory. It is written only after a load that keeps at least one
     * channel, and read only when a load keeps none.
     */
    private const val CACHE_FILE = "sources_cache.m3u"
    private const val UA = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 IPTVApp/1.0"
    /**
     * Tried in order by sourceUrls. The first mirror whose body yields at least one http line
     * wins.
     */
    private val CONFIG_URLS = listOf(
        "https://raw.giteeusercontent.com/example-org/tv-sources/raw/main/sources.txt",
        "https://raw.githubusercontent.com/example-org/tv-sources/main/sources.txt",
        "https://cdn.jsdelivr.net/gh/example-org/tv-sources@main/sources.txt"
    )
    /**
     * Tried in order by hkChannels. The body may be plain m3u or base64.
     */
    private val HK_URLS = listOf(
        "https://raw.giteeusercontent.com/example-org/tv-sources/raw/main/hk_tw.m3u",
        "https://raw.githubusercontent.com/example-org/tv-sources/main/hk_tw.m3u",
        "https://cdn.jsdelivr.net/gh/example-org/tv-sources@main/hk_tw.m3u"
    )

    /**
     * Returns the body as UTF-8 text, or null on a non-2xx status or any exception, so callers
     * just move on with ?: continue. timeoutMs bounds reading, while connecting is capped
     * separately at 8 s.
     */
    private fun fetch(url: String, timeoutMs: Int = 15000): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept-Encoding", "gzip")
            }
            if (conn.responseCode !in 200..299) return null
            // Gzip is unwrapped only when the response declares it, since the server may ignore
            // the request header.
            val raw = if ("gzip".equals(conn.contentEncoding, true))
                GZIPInputStream(conn.inputStream) else conn.inputStream
            BufferedReader(InputStreamReader(raw, Charsets.UTF_8)).use { it.readText() }
        } catch (e: Exception) {
            null
        } finally {
            try {
                // Runs in finally, so the connection is also released on the early non-2xx return
                // and on errors.
                conn?.disconnect()
            } catch (ignored: Exception) {
            }
        }
    }

    // base64 编码的镜像内容还原为 m3u 文本，否则原样返回
    private fun decodeMirror(text: String): String {
        val s = text.trim()
        // The trimmed text is checked for markers, but the untrimmed original is returned.
        if (s.startsWith("#EXTM3U") || s.startsWith("#EXTINF")) return text
        return try {
            val d = String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
            // Decoded bytes are kept only if they look like m3u. Text that happens to be valid
            // base64 but decodes to something else leaves the original unchanged.
            if (d.trimStart().startsWith("#EXT")) d else text
        } catch (e: Exception) {
            text
        }
    }

    /**
     * Returns the playlist URLs plus a label for the status line. If no base yields any URL, it
     * returns an empty list with an unavailable label.
     */
    private fun sourceUrls(): Pair<List<String>, String> {
        // Boot 的覆盖清单优先
        var bases: List<String> = Boot.listOverride() ?: CONFIG_URLS
        // b 组把 b 版清单前置
        if (Boot.group == "B") {
            // Each base gets a sources_b.txt variant that is tried first, so three bases become
            // six, with the plain lists as fallback.
            bases = bases.map { it.replace("sources.txt", "sources_b.txt") } + bases
        }
        for (b in bases) {
            val txt = fetch(b, 10000) ?: continue
            // Only lines starting with http survive, which also drops blank and # lines.
            val urls = txt.lineSequence().map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") && it.startsWith("http") }
                .toList()
            if (urls.isNotEmpty()) return urls to "远端源清单"
        }
        return emptyList<String>() to "源仓库不可用"
    }

    private fun hkChannels(): List<Pair<String, String>> {
        for (b in HK_URLS) {
            val txt = fetch(b, 15000) ?: continue
            val chs = M3uParser.parse(decodeMirror(txt))
            if (chs.isNotEmpty()) {
                // Produces one (name, url) pair per URL so load can regroup them under normalized
                // names.
                return chs.flatMap { ch -> ch.urls.map { ch.name to it } }
            }
        }
        return emptyList()
    }

    // 主入口：必须在后台线程调用
    fun load(ctx: Context): LoadResult {
        val (urls, sourceLabel) = sourceUrls()
        val merged = LinkedHashMap<String, Channel>()
        // One thread per playlist, clamped to 1..8. The lower bound keeps an empty URL list from
        // asking for a zero-thread pool, which throws.
        val pool = Executors.newFixedThreadPool(urls.size.coerceIn(1, 8))
        val results = try {
            val futures = urls.map { u ->
                pool.submit(Callable<String?> {
                    val t = fetch(u, 10000)
                    if (t != null) decodeMirror(t) else null
                })
            }
            // Results are read in submission order, waiting up to 12 s each. A timeout or failure
            // becomes null, so one bad playlist never fails the load.
            futures.map { f ->
                try {
                    f.get(12, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    null
                }
            }
        } finally {
            // shutdownNow interrupts any task still running after its wait expired.
            pool.shutdownNow()
        }
        var okCount = 0
        for (text in results) {
            if (text == null) continue
            val chs = M3uParser.parse(text)
            if (chs.isEmpty()) continue
            // Counts playlists that parsed to at least one channel, shown as ok/total in the
            // status.
            okCount += 1
            for (ch in chs) {
                val cat = Categorizer.of(ch.name, ch.group)
                val prev = merged[ch.name]
                // Channels merge by exact name, and the category comes from the latest occurrence.
                // URLs are concatenated, deduplicated and capped, so 5 plus 6 distinct URLs keep
                // the first 8.
                merged[ch.name] = if (prev == null) {
                    Channel(ch.name, cat, ch.urls)
                } else {
                    Channel(prev.name, cat, (prev.urls + ch.urls).distinct().take(8))
                }
            }
        }

        // 港澳台合成
        val hkGroups = LinkedHashMap<String, MutableList<String>>()
        for ((name, url) in hkChannels()) {
            // Name variants collapse to one key, and all their URLs gather under it.
            val fixed = ChannelNames.cn(name)
            hkGroups.getOrPut(fixed) { mutableListOf() }.add(url)
        }
        for ((fixed, urlList) in hkGroups) {
            val prev = merged[fixed]
            // An existing channel is recategorized, gets up to 8 URLs and keeps its needsProxy
            // flag. A new one gets at most 6 URLs and is flagged as needing the proxy.
            merged[fixed] = if (prev != null) {
                Channel(fixed, "港澳台", (prev.urls + urlList).distinct().take(8), prev.needsProxy)
            } else {
                Channel(fixed, "港澳台", urlList.distinct().take(6), true)
            }
        }

        // 隐藏名单
        val hideRe = try {
            // An invalid pattern leaves hideRe null, which disables name hiding instead of failing
            // the load.
            Regex(Rules.hidePattern(), RegexOption.IGNORE_CASE)
        } catch (e: Exception) {
            null
        }

        // 直连探测仅在无缓存结果时做一次，结果持久化
        var proxyReady = NodeLab.channelReady(ctx)
        var hkDirect = DirectProbe.cached(ctx)
        if (hkDirect == null) {
            // Samples the first URL of up to three groups. Saving the result means later loads
            // skip the probe.
            val hkSamples = hkGroups.values.take(3).mapNotNull { it.firstOrNull() }
            hkDirect = DirectProbe.hkDirect(hkSamples)
            DirectProbe.save(ctx, hkDirect)
        }
        // A working direct path counts as readiness, so proxy-flagged channels stay visible.
        if (hkDirect) proxyReady = true

        var hiddenN = 0
        // hiddenN counts both channels dropped for lacking a proxy and channels matching the hide
        // pattern.
        val kept = merged.values.filter { ch ->
            if (ch.needsProxy && !proxyReady) {
                hiddenN += 1
                return@filter false
            }
            val show = hideRe == null || !hideRe.containsMatchIn(ch.name)
            if (!show) hiddenN += 1
            show
        }

        var items = kept
        var stale = false
        if (items.isEmpty()) {
            val cache = File(ctx.filesDir, CACHE_FILE)
            if (cache.exists()) {
                // Marks a cache-backed result. With no cache file, items stay empty and the status
                // asks to check the network.
                stale = true
                items = M3uParser.parse(cache.readText())
            }
        } else {
            // 成功才写缓存
            try {
                val sb = StringBuilder()
                for (ch in items) {
                    // Writes minimal m3u, one EXTINF with group-title per channel followed by its
                    // URLs, so M3uParser can read it back. Write failures are ignored.
                    sb.append("#EXTINF:-1 group-title=\"").append(ch.group).append("\",")
                        .append(ch.name).append("\n")
                    for (u in ch.urls) sb.append(u).append("\n")
                }
                File(ctx.filesDir, CACHE_FILE).writeText(sb.toString())
            } catch (e: Exception) {
            }
        }

        // 连通状况提示条：直连可用、通道就绪或待开通
        val via = when {
            hkDirect -> " · 港澳台直连可用"
            proxyReady -> " · 港澳台走港台通道"
            else -> " · 港澳台待开通通道"
        }
        val hide = if (hiddenN > 0) "（已隐藏 $hiddenN 个）" else ""
        val status = when {
            items.isEmpty() -> "没拉到任何频道，检查网络"
            // The stale status drops the source counts, the hidden count and the connectivity
            // suffix.
            stale -> "上次缓存 · ${items.size} 个频道（源仓库暂时不可用）"
            else -> "$sourceLabel · $okCount/${urls.size} 个源 · ${items.size} 个频道$hide$via"
        }
        return LoadResult(items, status, stale)
    }
}
