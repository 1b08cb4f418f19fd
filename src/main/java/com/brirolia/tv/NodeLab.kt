/*
 * Picks a proxy exit by measuring it rather than trusting node names. It gathers candidate proxy
 * blocks from the custom settings or from fallback pools, then writes a minimal config whose
 * single proxy group is the TVEXIT select group, and starts the Kernel with that config. It then
 * switches TVEXIT to one node at a time and asks ip-api, through the local mixed port, which
 * country the traffic leaves from. Results are saved with a timestamp in SharedPreferences, and
 * bestExit and ensureKernel later read them back to pin the fastest Hong Kong, Taiwan or Macau
 * exit. The test loops sleep and make network calls, so they block the calling thread.
 */
package com.brirolia.tv

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 确定性选节点：拉候选池 -> 生成只含 TVEXIT 一个 select 组的极简配置 -> 逐个钉到节点，
 * 经代理用 ip-api 测*真实*出口国别 -> 选出最快的港/台/澳节点，再钉到那一个上。
 */
object NodeLab {
    private const val PREF = "tv_node_state"
    /**
     * Stores the list written by save; lastResult reads it back and returns an empty list on any
     * parse error.
     */
    private const val KEY_RESULT = "result"   // JSON array of {name,country,ms}
    private const val KEY_TIME = "time"
    /**
     * Results older than this are ignored by bestExit: 6 × 3600 × 1000 = 21,600,000 ms, which is
     * six hours.
     */
    private const val FRESH_MS = 6 * 3600 * 1000L
    /**
     * Caps how many filtered blocks are taken from a single fallback pool.
     */
    private const val POOL_MAX = 60

    // 候选池回退源
    private val POOL_URLS = listOf(
        "https://pool-a.example/tv-sources/nodes.b64",
        "https://pool-b.example/all.yaml",
        "https://pool-c.example/tv-nodes/nodes.b64"
    )

    /**
     * Country strings exactly as ip-api returns them; an exit counts as good only on an exact
     * match.
     */
    val GOOD = setOf("Hong Kong", "Taiwan", "Macau")
    /**
     * Captures the node name after "name:", stopping at a quote, comma, newline or closing brace;
     * for {name: "HK_01", type: ss} it yields HK_01.
     */
    private val NAME_RE = Regex("""name:\s*"?([^",\n}]+)""")
    /**
     * Checked against names only, so it is a cheap prefilter; the real country is measured later.
     */
    private val HK_TW_MO = Regex("(HK_|TW_|MO_|HONG|TAIWAN|MACAU)", RegexOption.IGNORE_CASE)

    // ===== 配置构建：极简——所有节点收进 TVEXIT 一个 select 组 =====
    private fun normalize(block: String): String {
        // Re-indents one proxy block so it nests under "proxies:". The first line gets two spaces,
        // and each later line gets four spaces after its shared indent is removed. For example,
        // lines "- name: A", "  type: ss" become "  - name: A" and "    type: ss".
        val lines = block.lines().map { it.trimEnd() }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return ""
        val first = lines[0].trimStart()
        val rest = lines.drop(1)
        val indent = if (rest.isEmpty()) 0 else rest.minOf { it.length - it.trimStart().length }
        val sb = StringBuilder("  ").append(first)
        rest.forEach { sb.append("\n    ").append(it.substring(indent)) }
        return sb.toString()
    }

    fun buildConfig(ctx: Context, blocks: List<String>): String? {
        if (blocks.isEmpty()) return null
        // Blocks without a matching name add no group entry, but they are still written under
        // proxies below.
        val names = blocks.mapNotNull { NAME_RE.find(it)?.groupValues?.get(1)?.trim() }
        if (names.isEmpty()) return null
        val sb = StringBuilder()
        // The mixed port here is the same one that exitCountry and exitCountryFast use as their
        // HTTP proxy.
        sb.append("mixed-port: ${Kernel.MIXED_PORT}\nallow-lan: false\nlog-level: warning\nmode: rule\n")
        sb.append("external-controller: 127.0.0.1:${Kernel.API_PORT}\n")
        sb.append("proxies:\n")
        blocks.forEach { val b = normalize(it); if (b.isNotBlank()) sb.append(b).append("\n") }
        // Every captured name is listed in TVEXIT, and the single MATCH rule sends all traffic
        // through that group, so switching its selection changes the exit.
        sb.append("proxy-groups:\n  - name: TVEXIT\n    type: select\n    proxies:\n")
        names.forEach { sb.append("      - \"").append(yamlEscape(it)).append("\"\n") }
        sb.append("rules:\n  - MATCH,TVEXIT\n")
        return sb.toString()
    }

    private fun yamlEscape(s: String): String {
        val sb = StringBuilder()
        for (ch in s) {
            when {
                ch == '\\' -> sb.append("\\\\")
                ch == '"' -> sb.append("\\\"")
                ch == '\r' -> sb.append("\\r")
                ch == '\n' -> sb.append("\\n")
                ch == '\t' -> sb.append("\\t")
                ch < ' ' || ch == '\u0085' || ch == '\u2028' || ch == '\u2029' ->
                    sb.append(String.format("\\u%04x", ch.code))
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /** 候选池：优先自定义源，不足 3 个时回退公共池（按名称过滤成港台澳）。 */
    fun candidateBlocks(ctx: Context): List<String> {
        val cand = mutableListOf<String>()
        val ct = NodeSub.customText(ctx)
        // The custom text source goes first; the custom URL is fetched only when the text produced
        // no blocks.
        if (ct.isNotBlank()) cand += NodeSub.toProxiesBlock(ct)
        val cu = NodeSub.customUrl(ctx)
        if (cu.isNotBlank() && cand.isEmpty()) NodeSub.fetch(cu)?.let { cand += NodeSub.toProxiesBlock(it) }
        // The public pools are tried in list order only when fewer than three candidates exist.
        if (cand.size < 3) {
            for (poolUrl in POOL_URLS) {
                val raw = grab(poolUrl) ?: continue
                // A pool body is accepted as YAML if it already contains "proxies:"; otherwise it
                // is Base64-decoded, and a decode failure moves on to the next pool.
                val txt = if (raw.contains("proxies:")) raw
                          else try { String(Base64.decode(raw.trim(), Base64.DEFAULT)) } catch (_: Exception) { continue }
                if (txt.contains("proxies:")) {
                    val filtered = NodeSub.toProxiesBlock(txt).filter { blk ->
                        NAME_RE.find(blk)?.groupValues?.get(1)?.let { HK_TW_MO.containsMatchIn(it) } == true
                    }
                    cand += filtered.take(POOL_MAX)
                    // The first pool that yields YAML ends the search, even if name filtering left
                    // nothing from it.
                    break
                }
            }
        }
        // Identical blocks from several sources are kept only once.
        return cand.distinct()
    }

    private fun grab(url: String): String? {
        var c: HttpURLConnection? = null
        return try {
            c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "GET"; c.connectTimeout = 8000; c.readTimeout = 25000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12) IPTVApp/1.0")
            val code = c.responseCode
            // Returns null on a non-2xx status or any exception; the connection is always
            // disconnected in finally.
            if (code !in 200..299) null else c.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null }
        finally { try { c?.disconnect() } catch (_: Exception) {} }
    }

    /**
     * ms is the duration of the ip-api lookup only, measured after the switch and the settle
     * delay.
     */
    data class Exit(val name: String, val country: String, val ms: Int)

    // 直连可用时无需测试；否则距上次测试超过 1 小时才到期。
    fun autoTestDue(ctx: Context): Boolean {
        /**
         * A cached true from DirectProbe skips testing; null or false falls through to the age
         * check, and a missing timestamp of 0 makes the test due.
         */
        if (DirectProbe.cached(ctx) == true) return false
        return System.currentTimeMillis() -
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_TIME, 0L) > 3600000L
    }

    /** 快速测节点：上次测出港台澳的节点排在前面，最多测 25 个，测到 3 个港台澳出口就停。 */
    fun testAllFast(ctx: Context): List<Exit> {
        val cand = candidateBlocks(ctx)
        if (cand.isEmpty()) return emptyList()
        val config = buildConfig(ctx, cand) ?: return emptyList()
        if (!Kernel.start(ctx, config)) return emptyList()
        val pj = Kernel.api("/proxies/TVEXIT") ?: return emptyList()
        val names = mutableListOf<String>()
        try {
            val arr = JSONObject(pj).optJSONArray("all") ?: JSONArray()
            for (i in 0 until arr.length()) names += arr.getString(i)
        } catch (_: Exception) { return emptyList() }
        val goodNames = lastResult(ctx).filter { it.country in GOOD }.map { it.name }.toSet()
        // Names that were good in the last saved result are tested first, so a known exit is
        // likely found within the first few tries.
        val ordered = names.filter { it in goodNames } + names.filter { it !in goodNames }
        val out = mutableListOf<Exit>()
        for (n in ordered.take(25)) {
            Kernel.apiPut("/proxies/TVEXIT", "{\"name\":\"${n.replace("\"","")}\"}")
            Thread.sleep(200)
            val t0 = System.currentTimeMillis()
            val country = exitCountryFast() ?: continue
            out += Exit(n, country, (System.currentTimeMillis() - t0).toInt())
            // Stops once three good exits are found, or after 25 nodes, whichever comes first.
            if (out.count { it.country in GOOD } >= 3) break
        }
        // An empty run leaves the previous result and timestamp in place.
        if (out.isNotEmpty()) save(ctx, out)
        return out
    }

    private fun exitCountryFast(): String? {
        var c: HttpURLConnection? = null
        return try {
            val p = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", Kernel.MIXED_PORT))
            c = (URL("http://ip-api.com/json/?fields=status,country").openConnection(p)) as HttpURLConnection
            c.connectTimeout = 3500; c.readTimeout = 4500
            val code = c.responseCode
            // Shorter timeouts than exitCountry keep slow nodes from stalling the fast scan.
            if (code !in 200..299) null else {
                val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                if (j.optString("status") != "success") null else j.optString("country")
            }
        } catch (_: Exception) { null }
        finally { try { c?.disconnect() } catch (_: Exception) {} }
    }

    /** 逐节点静默测出口国别。开引擎→取节点表→逐个钉到 TVEXIT→经 ip-api 查出口国。 */
    fun testAll(ctx: Context, max: Int = 40): List<Exit> {
        val cand = candidateBlocks(ctx)
        if (cand.isEmpty()) return emptyList()
        val config = buildConfig(ctx, cand) ?: return emptyList()
        if (!Kernel.start(ctx, config)) return emptyList()
        val pj = Kernel.api("/proxies/TVEXIT") ?: return emptyList()
        val names = mutableListOf<String>()
        try { val arr = JSONObject(pj).optJSONArray("all") ?: JSONArray()
              for (i in 0 until arr.length()) names += arr.getString(i) } catch (_: Exception) { return emptyList() }

        val out = mutableListOf<Exit>()
        for (n in names.take(max)) {
            // Double quotes are stripped before the name is embedded in the JSON body.
            Kernel.apiPut("/proxies/TVEXIT", "{\"name\":\"${n.replace("\"","")}\"}")
            Thread.sleep(250)                       // 切换后稍等再测
            val t0 = System.currentTimeMillis()
            val country = exitCountry() ?: continue // 读不到就跳过这个节点
            out += Exit(n, country, (System.currentTimeMillis() - t0).toInt())
        }
        // Saved even when empty, which replaces the old result and resets the timestamp.
        save(ctx, out)
        return out
    }

    /** 经代理查真实出口国别（ip-api.com，免 key）。 */
    private fun exitCountry(): String? {
        var c: HttpURLConnection? = null
        return try {
            val p = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", Kernel.MIXED_PORT))
            c = (URL("http://ip-api.com/json/?fields=status,country").openConnection(p)) as HttpURLConnection
            c.connectTimeout = 6000; c.readTimeout = 8000
            val code = c.responseCode
            if (code !in 200..299) null else {
                val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                if (j.optString("status") != "success") null else j.optString("country")
            }
        } catch (_: Exception) { null }
        finally { try { c?.disconnect() } catch (_: Exception) {} }
    }

    /**
     * Overwrites the whole previous result and stamps the current time, which bestExit and
     * autoTestDue both check.
     */
    private fun save(ctx: Context, list: List<Exit>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("name", it.name).put("country", it.country).put("ms", it.ms)) }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_RESULT, arr.toString()).putLong(KEY_TIME, System.currentTimeMillis()).apply()
    }

    fun lastResult(ctx: Context): List<Exit> {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val s = sp.getString(KEY_RESULT, "").orEmpty()
        if (s.isBlank()) return emptyList()
        return try { val arr = JSONArray(s)
            (0 until arr.length()).map { val o = arr.getJSONObject(it)
                Exit(o.getString("name"), o.getString("country"), o.getInt("ms")) }
        } catch (_: Exception) { emptyList() }
    }

    /** 最新且出口为港/台/澳的最快节点；否则 null。 */
    fun bestExit(ctx: Context): Exit? {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Beyond six hours the saved result is ignored entirely.
        if (System.currentTimeMillis() - sp.getLong(KEY_TIME, 0L) > FRESH_MS) return null
        // For [A Hong Kong 900, B Japan 300, C Taiwan 600], B is excluded and C wins with 600 ms.
        return lastResult(ctx).filter { it.country in GOOD }.minByOrNull { it.ms }
    }

    fun channelReady(ctx: Context): Boolean = bestExit(ctx) != null

    /** 保证引擎在跑且选中了最优港台澳节点。失败返回 null。 */
    fun ensureKernel(ctx: Context): Exit? {
        val exit = bestExit(ctx) ?: return null
        if (!Kernel.isUp()) {
            // A restart rebuilds the config from freshly fetched candidates, so the pinned name
            // must still exist in the new pool.
            val config = buildConfig(ctx, candidateBlocks(ctx)) ?: return null
            if (!Kernel.start(ctx, config)) return null
            // Polls up to 25 times at 300 ms, which is a wait of at most about 7.5 seconds for the
            // Kernel to report up.
            var w = 0; while (!Kernel.isUp() && w < 25) { Thread.sleep(300); w++ }
            if (!Kernel.isUp()) return null
        }
        // Pins the best exit even when the Kernel was already running; the result of pin is not
        // checked.
        pin(ctx, exit)
        return exit
    }

    fun pin(ctx: Context, e: Exit): Boolean =
        Kernel.apiPut("/proxies/TVEXIT", "{\"name\":\"${e.name.replace("\"","")}\"}")

}
