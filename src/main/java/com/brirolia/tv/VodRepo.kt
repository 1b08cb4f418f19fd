/*
 * Fetches a Base64 list of video-site API roots, queries those sites' JSON list endpoints and
 * turns each entry into a VodItem. search, latest and category all start from the list sites()
 * caches, so the first successful fetch fixes the site set for the process. search queries every
 * site in parallel on a thread pool, while latest and category walk the sites in order and stop at
 * the first usable answer. Every request goes through httpGet and every response through
 * parseList, which applies the blocklist and tags each item with apiHost(site). Each public query
 * returns its items paired with a status line for display.
 */
package com.brirolia.tv

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Multi-source aggregator:
 *  - same title from multiple sites = multiple entries ("source lines"), deduped only by (name|site) in search
 *  - poster/actor/meta/intro are taken from the list response (no separate detail request)
 *  - blocklist filtering on title/type
 * Search requests run concurrently with independent timeouts: a dead site is skipped, never blocks.
 */
object VodRepo {

    /**
     * Tried in order by sites(); the first entry that decodes to at least one http line wins, and
     * later entries are not fetched.
     */
    private val URLS = listOf(
        "https://vod-sources.example/gitee/vod.b64",
        "https://vod-sources.example/github/vod.b64",
        ""
    )
    private const val UA = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 IPTVApp/1.0"

    // Blocklist applied to titles and types.
    private val ADULT = Regex("伦理|情色|色情|三级|成人|福利")

    /**
     * Set only once a non-empty site list is found, so a failed fetch leaves it null and the next
     * sites() call tries every URL again.
     */
    @Volatile private var cachedSites: List<String>? = null
    @Volatile private var noTypeSupport = false  // true once on-site category route proven unusable => never waste rounds again
    /**
     * Cache from site to a map of category name to type_id, filled by typeId() and guarded by
     * synchronizing on the map itself.
     */
    private val typeMap = HashMap<String, Map<String, Int>>()
    /**
     * typeId() resolves each of these names against a site's class list; any other name gets no id
     * and returns 0.
     */
    private val CATS = listOf("电影", "电视剧", "动漫", "综艺", "纪录片")

    fun sites(ctx: Context): List<String> {
        cachedSites?.let { return it }
        for (u in URLS) {
            try {
                val txt = String(Base64.decode(httpGet(u, 8000), Base64.DEFAULT), Charsets.UTF_8)
                val lines = txt.lines().map { it.substringBefore("#").trim() }.filter { it.startsWith("http") }
                if (lines.isNotEmpty()) { cachedSites = lines; return lines }
            } catch (_: Exception) {}
        }
        return emptyList()
    }

    // ---- search: each site once, results + source dedupe by (name|site) ----
    fun search(ctx: Context, kw: String): Pair<List<VodItem>, String> {
        val list = sites(ctx)
        if (list.isEmpty()) return emptyList<VodItem>() to "影视源仓库不可用"
        val q = URLEncoder.encode(kw, "UTF-8")
        val out = ArrayList<VodItem>(); val seen = HashSet<String>(); var ok = 0
        // The pool has at most eight threads, so with twenty sites the later requests queue behind
        // earlier ones.
        val pool = Executors.newFixedThreadPool(list.size.coerceAtMost(8))
        val futures = list.map { site -> pool.submit<List<VodItem>> {
            // Uses & instead of ? when the site URL already has a query, and asks for ac=detail so
            // entries carry play URLs and metadata; a failing site yields an empty list.
            try { parseList(httpGet(site + (if (site.contains("?")) "&" else "?") + "ac=detail&wd=" + q, 10000), site) }
            catch (_: Exception) { emptyList() }
        } }
        for (f in futures) {
            // Futures are awaited in order, each for up to 12 seconds, so a slow early site delays
            // reading later ones while they keep running; a timeout counts as no results.
            val arr = try { f.get(12, TimeUnit.SECONDS) } catch (_: Exception) { emptyList() }
            // ok counts sites that returned at least one item, not items.
            if (arr.isNotEmpty()) ok++
            for (v in arr) if (seen.add(v.name + "|" + v.site)) out.add(v)
        }
        // Interrupts any request still running, since its result would no longer be read.
        pool.shutdownNow()
        // Exact title matches rank first, then titles containing kw, then the rest; ties sort by
        // name, then by longer playUrl first.
        out.sortWith(compareBy({ if (it.name == kw) 0 else if (it.name.contains(kw)) 1 else 2 }, { it.name }, { -it.playUrl.length }))
        return out to (if (out.isEmpty()) "所有影视站都没搜到「$kw」" else "$ok 个影视站 · 同名多源分行显示")
    }

    // ---- latest feed: first site with matching results, up to two pages ----
    fun latest(ctx: Context, category: String): Pair<List<VodItem>, String> {
        for (site in sites(ctx)) {
            try {
                // Later sites are tried only if this one throws or its items filter down to
                // nothing.
                val base = site + (if (site.contains("?")) "&" else "?") + "ac=detail&pg="
                val got = ArrayList<VodItem>()
                // Paging stops at the first failed page, but items from pages already read are
                // kept.
                for (p in 1..2) try { got.addAll(parseList(httpGet(base + p, 10000), site)) } catch (_: Exception) { break }
                // An empty category keeps everything; otherwise this is a plain substring test on
                // type, not typeMatch.
                val f = if (category == "") got else got.filter { it.type.contains(category) }
                // Deduped by name only, so each title from this site appears once.
                if (f.isNotEmpty()) return dedupe(f) to apiHost(site)
            } catch (_: Exception) {}
        }
        return emptyList<VodItem>() to "影视站暂时不通，稍后再试"
    }

    // ---- category: on-site type (1 request) on first three sites, then a type-filtered feed ----
    fun category(ctx: Context, cat: String, page: Int): Pair<List<VodItem>, String> {
        if (cat == "") return latest(ctx, cat)
        if (!noTypeSupport) {
            var tries = 0
            for (site in sites(ctx)) {
                // tries also counts sites skipped for having no type id, so at most three sites
                // are probed.
                if (tries++ >= 3) break
                val tid = typeId(site, cat); if (tid == 0) continue
                try {
                    val base = site + (if (site.contains("?")) "&" else "?")
                    val raw = parseList(httpGet(base + "ac=detail&type=" + tid + "&pg=" + page, 10000), site)
                    val arr = raw.filter { typeMatch(it.type, cat) }
                    // The page is accepted only if at least half its items pass typeMatch, e.g. 10
                    // raw items with 5 matching passes but 4 does not; otherwise the next site is
                    // tried.
                    if (raw.isNotEmpty() && arr.size * 2 >= raw.size) return dedupe(arr) to apiHost(site)
                } catch (_: Exception) {}
            }
            // Set only when at least three sites were probed without an accepted page; with fewer
            // sites, the on-site route is tried again on every call.
            if (tries >= 3) noTypeSupport = true
        }
        // no type support: fetch six feed pages of the first site per requested page
        val site = sites(ctx).firstOrNull() ?: return emptyList<VodItem>() to "影视源仓库不可用"
        val base = site + (if (site.contains("?")) "&" else "?") + "ac=detail&pg="
        val feedItems = ArrayList<VodItem>(); var got = 0
        // Requested page n maps to feed pages 6n-5 through 6n, e.g. page 2 reads pages 7 to 12.
        for (p in (page - 1) * 6 + 1..((page - 1) * 6 + 6)) {
            // got counts the pages read before the first failure, so the status line shows how far
            // the scan got.
            try { feedItems.addAll(parseList(httpGet(base + p, 10000), site)); got++ } catch (_: Exception) { break }
        }
        if (got == 0) return emptyList<VodItem>() to "影视站暂时不通，稍后再试"
        val arr = dedupe(feedItems.filter { typeMatch(it.type, cat) })
        return arr to ("第" + ((page - 1) * 6 + 1) + "-" + ((page - 1) * 6 + got) + "页 · " + arr.size + " 部")
    }

    /**
     * Matches category names by substring rules on type_name; an unknown category matches every
     * type.
     */
    private fun typeMatch(t: String, cat: String): Boolean {
        return when (cat) {
            "电影" -> (t.contains("电影") || t.endsWith("片")) && !t.contains("纪录") && !t.contains("短剧") && !t.contains("动画") && !t.contains("预告")
            "电视剧" -> t.contains("剧") && !t.contains("短剧") && !t.contains("片")
            "动漫" -> t.contains("动漫") || t.contains("动画")
            "综艺" -> t.contains("综艺")
            "纪录片" -> t.contains("纪录")
            else -> true
        }
    }

    /**
     * The lock is held across the ac=list request, so concurrent callers for any site wait for it.
     */
    private fun typeId(site: String, cat: String): Int = synchronized(typeMap) {
        val m = typeMap.getOrPut(site) {
            val mm = HashMap<String, Int>()
            try {
                val url = site + (if (site.contains("?")) "&" else "?") + "ac=list"
                val classes = JSONObject(String(httpGet(url, 8000), Charsets.UTF_8)).optJSONArray("class") ?: JSONArray()
                val pairs = ArrayList<Pair<String, Int>>()
                for (i in 0 until classes.length()) { val c = classes.getJSONObject(i)
                    pairs.add(c.optString("type_name").trim() to c.optInt("type_id")) }
                // For each wanted name, an exact class name wins (the series category also accepts
                // 连续剧); otherwise the first class whose name contains it and lacks 解说 is used.
                // Names with no match are left out.
                for (want in CATS) {
                    (pairs.firstOrNull { it.first == want || (want == "电视剧" && it.first == "连续剧") }
                        ?.also { mm[want] = it.second }
                        ?: pairs.firstOrNull { it.first.contains(want) && !it.first.contains("解说") }?.also { mm[want] = it.second })
                }
            } catch (_: Exception) { return@synchronized 0 }   // not cached, so the next call asks again
            mm
        }
        // 0 means no usable id, which category() treats as a reason to skip the site.
        m[cat] ?: 0
    }

    // ---- unwrap wrapper pages: unless the url already matches, return the first match found in its page body ----
    fun resolve(url: String): String {
        val lc = url.lowercase()
        // Any .m3u8 or .mp4 anywhere in the URL, even mid-path, counts as already direct.
        if (Regex("\\.(m3u8|mp4)").containsMatchIn(lc)) return url
        try {
            val html = String(httpGet(url, 10000), Charsets.UTF_8)
            // Takes the first absolute http(s) link in the page with one of these extensions plus
            // any trailing query, stopping at quotes, whitespace or angle brackets.
            Regex("https?://[^\"'\\s<>]+?\\.(m3u8|mp4)[^\"'\\s<>]*").find(html)?.let { return it.value }
        } catch (_: Exception) {}
        // On any error or when nothing matches, the input is returned unchanged.
        return url
    }

    private fun httpGet(u: String, timeout: Int): ByteArray {
        val c = URL(u).openConnection() as HttpURLConnection
        c.connectTimeout = timeout; c.readTimeout = timeout; c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", UA)
        // The whole body is read into memory; HttpURLConnection's inputStream throws on an error
        // status, and the callers catch that.
        return try { c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
    }

    private fun parseList(bytes: ByteArray, site: String): List<VodItem> {
        val list = JSONObject(String(bytes, Charsets.UTF_8)).optJSONArray("list") ?: return emptyList()
        val out = ArrayList<VodItem>()
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i)
            val name = o.optString("vod_name").trim()
            val type = o.optString("type_name").trim()
            val play = o.optString("vod_play_url").trim()
            // Entries without a title or play URL are dropped.
            if (name.isEmpty() || play.isEmpty()) continue
            if (ADULT.containsMatchIn(name) || ADULT.containsMatchIn(type)) continue
            // The description prefers vod_blurb, falls back to vod_content, strips HTML tags and
            // keeps at most 120 characters.
            out.add(VodItem(
                o.optString("vod_id"),
                name,
                type,
                o.optString("vod_remarks").trim(),
                o.optString("vod_year").trim(),
                o.optString("vod_area").trim(),
                Regex("<[^>]*>").replace(o.optString("vod_blurb").trim().ifEmpty { o.optString("vod_content").trim() }, "").take(120),
                play,
                apiHost(site),
                o.optString("vod_pic").trim()
            ))
        }
        return out
    }

    private fun dedupe(items: List<VodItem>): List<VodItem> {
        val seen = HashSet<String>()
        // Keeps the first item for each name, so input order decides which source survives.
        return items.filter { seen.add(it.name) }
    }

    /**
     * Falls back to the raw string when it does not parse as a URL.
     */
    private fun apiHost(site: String): String = try { URL(site).host } catch (_: Exception) { site }
}
