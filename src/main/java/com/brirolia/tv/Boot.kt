/*
 * Fetches remote startup configuration and keeps the last parsed boot.json in memory, which the
 * query methods read for list overrides, allowed URLs, minimum version and update details. refresh
 * must have run for those queries to return anything but null or 0, and when every URL fails it
 * restores the copy saved in shared preferences. refreshGroup and activeAd fetch their own small
 * files, trying the origin host before the default host. downloadApk streams an update package to
 * app storage and can check its MD5. Network helpers catch exceptions and report failure as null
 * or false.
 */
package com.brirolia.tv

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 客户端启动配置：拉取 boot.json、客户端分组和冷启动广告，并下载升级包。
 */
object Boot {
    // 按顺序尝试，第一个能解析的 boot.json 生效
    private val BOOT_URLS = listOf(
        "http://src.cfg-host.example:18443/cfg/boot.json",
        "http://cfg-host.example/cfg/boot.json",
        "http://203.0.113.10/cfg/boot.json",
        "https://raw.giteeusercontent.com/example-org/tv-sources/raw/main/boot.json",
        "https://raw.githubusercontent.com/example-org/tv-sources/main/boot.json",
    )

    private const val DEFAULT_GROUP = "http://cfg-host.example/cfg/group/"
    private const val CACHE_BUSTER = "?v="
    private const val DEFAULT_ADS = "http://cfg-host.example/cfg/ads.json"
    private const val PREF = "tv_boot"

    // 把默认主机地址换成源站直连地址
    private fun originUrl(u: String): String =
        u.replace("http://cfg-host.example/cfg/", "http://src.cfg-host.example:18443/cfg/")

    /**
     * Set only by refresh and null until a boot.json parses from the network or the cache;
     * volatile so a refresh on a worker thread is seen by readers on other threads.
     */
    @Volatile private var cfg: JSONObject? = null

    /** 客户端分组，值 A 或 B。 */
    @Volatile var group: String = "A"
        private set

    @Volatile var adShown: Boolean = false

    // GET 请求并按 UTF-8 返回正文；非 2xx 或出错时返回 null
    private fun fetch(url: String, timeoutMs: Int = 6_000): String? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5_000
        c.readTimeout = timeoutMs
        c.setRequestProperty("User-Agent", "Mozilla/5.0")
        val s = if (c.responseCode in 200..299) {
            c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } else null
        c.disconnect()
        s
    } catch (e: Exception) { null }

    /** 按分组码拉取分组；B 立即生效，A 或全部失败时为 A。 */
    fun refreshGroup(code: String) {
        val groupUrls = listOf(
            originUrl(DEFAULT_GROUP),
            DEFAULT_GROUP,
        )
        // Trims and upper-cases, so " b\n" counts as B; any other text, including null from a
        // failed fetch, maps to null and the next URL is tried.
        val pick = { grp: String? ->
            when (grp?.trim()?.uppercase()) {
                "B" -> "B"
                "A" -> "A"
                else -> null
            }
        }
        for (u in groupUrls) {
            // The request URL is base plus code plus ".txt", so code "x1" asks for
            // ".../cfg/group/x1.txt" on each host, with a 3-second read timeout.
            val t = fetch(u + code + ".txt", 3_000)
            pick(t)?.let {
                group = it
                return
            }
        }
        // Reached when no host answers A or B, so an earlier B is reset to A.
        group = "A"
    }

    /** 依次拉取 boot.json；全部失败且内存中没有配置时，从本机缓存恢复。 */
    fun refresh(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        for (u in BOOT_URLS) {
            // 参数每 10 分钟变化一次，绕过镜像缓存
            val t = fetch(u + CACHE_BUSTER + System.currentTimeMillis() / 600_000)
            if (t != null) {
                try {
                    val j = JSONObject(t)
                    // Only text that parses as a JSON object replaces cfg and is saved; unparsable
                    // text moves on to the next URL and keeps the previous config.
                    cfg = j
                    prefs.edit().putString("json", t).apply()
                    return
                } catch (_: Exception) {}
            }
        }
        // An in-memory config from an earlier call wins over the saved copy, so the cache is read
        // only when nothing has loaded yet.
        if (cfg == null) {
            val cached = prefs.getString("json", null)
            if (cached != null) {
                try { cfg = JSONObject(cached) } catch (_: Exception) {}
            }
        }
    }

    /** boot.json 中的 list_urls（只保留 http 开头的项）；为空时返回 null。 */
    fun listOverride(): List<String>? {
        val j = cfg ?: return null
        val arr = j.optJSONArray("list_urls") ?: return null
        // A list whose entries all fail the http check returns null, the same as a missing key.
        val out = (0 until arr.length()).map { arr.getString(it) }.filter { it.startsWith("http") }
        if (out.isEmpty()) return null
        return out
    }

    /** boot.json 中的 allowed_urls（只保留 http 开头的项）；为空时返回 null。 */
    fun allowedOverride(): List<String>? {
        val j = cfg ?: return null
        val arr = j.optJSONArray("allowed_urls") ?: return null
        val out = (0 until arr.length()).map { arr.getString(it) }.filter { it.startsWith("http") }
        if (out.isEmpty()) return null
        return out
    }

    /** boot.json 中的最低可用版本；没有配置时为 0。 */
    fun minVersion(): Int = cfg?.optInt("min_version", 0) ?: 0

    /** boot.json 中的升级信息；url 不是 http 开头时为 null。 */
    data class Update(val code: Int, val url: String, val md5: String, val notes: String)

    fun latest(): Update? {
        /**
         * A missing latest object, or a url that optString gives back as empty, yields null.
         */
        val j = cfg?.optJSONObject("latest") ?: return null
        val url = j.optString("url")
        if (!url.startsWith("http")) return null
        return Update(
            code = j.optInt("code", 0),
            url = url,
            md5 = j.optString("md5").lowercase(),
            notes = j.optString("notes")
        )
    }

    /** 冷启动广告。 */
    data class Ad(val image: String, val seconds: Int, val skippable: Boolean)

    /** 拉取 ads.json，按开关、有效期和 targets 过滤；不满足时返回 null。 */
    fun activeAd(code: String): Ad? {
        /**
         * originUrl rewrites only bases under the default host prefix; any other ads_url is
         * fetched twice unchanged.
         */
        val base = cfg?.optString("ads_url")?.takeIf { it.startsWith("http") } ?: DEFAULT_ADS
        var t: String? = null
        for (u in listOf(originUrl(base), base)) {
            t = fetch(u + CACHE_BUSTER + System.currentTimeMillis() / 600_000, 5_000)
            if (t != null) break
        }
        if (t == null) return null
        return try {
            val j = JSONObject(t)
            if (!j.optBoolean("enabled", false)) return null
            val now = System.currentTimeMillis() / 1000
            // from and to are epoch seconds and to of 0 means no end; with from 100 and now 50 no
            // ad is returned.
            if (now < j.optLong("from", 0)) return null
            val to = j.optLong("to", 0)
            if (to > 0 && now > to) return null
            val targets = j.optJSONArray("targets")
            // A missing or empty targets array matches every code; otherwise the code must equal
            // an entry, ignoring case.
            if (targets != null && targets.length() > 0) {
                val want = code.uppercase()
                val hit = (0 until targets.length()).any {
                    targets.getString(it).uppercase() == want
                }
                if (!hit) return null
            }
            val image = j.optString("image")
            if (!image.startsWith("http")) return null
            Ad(
                image = image,
                seconds = j.optInt("seconds", 5).coerceIn(2, 30),
                skippable = j.optBoolean("skippable", true)
            )
        } catch (e: Exception) { null }
    }

    /**
     * 下载升级包到 update.apk，按百分比回调进度；md5 非空时校验，
     * 下载失败或校验不符时删除文件并返回 null。
     */
    fun downloadApk(ctx: Context, url: String, md5: String, onProgress: (Int) -> Unit): File? {
        val c = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 15_000
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
        } catch (e: Exception) { return null }
        val total: Int
        val out: File
        try {
            if (c.responseCode !in 200..299) { c.disconnect(); return null }
            // A length of -1 or 0 becomes 0, and then no progress is reported.
            total = c.contentLength.takeIf { it > 0 } ?: 0
            val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            // The same file name is used on each call, so a new download replaces the previous
            // one.
            out = File(dir, "update.apk")
        } catch (e: Exception) { c.disconnect(); return null }
        val copied = try {
            c.inputStream.use { ins -> out.outputStream().use { os ->
                val buf = ByteArray(65_536); var done = 0L
                while (true) {
                    val n = ins.read(buf); if (n < 0) break
                    os.write(buf, 0, n); done += n
                    // Long arithmetic keeps done times 100 from overflowing; 3,000,000 of
                    // 12,000,000 bytes reports 25.
                    if (total > 0) onProgress((done * 100 / total).toInt())
                }
            } }
            true
        } catch (e: Exception) { false }
        try { c.disconnect() } catch (e: Exception) { return null }
        // An empty md5 skips the check; otherwise the digest becomes two lowercase hex digits per
        // byte and is compared with the lower-cased expected value.
        val ok = md5.isEmpty() || try {
            MessageDigest.getInstance("MD5").digest(out.readBytes())
                .joinToString("") { "%02x".format(it) } == md5.lowercase()
        } catch (e: Exception) { false }
        // The file is kept only when the copy finished and the digest matched; otherwise it is
        // deleted.
        if (copied && ok) return out
        try { out.delete() } catch (e: Exception) {}
        return null
    }
}
