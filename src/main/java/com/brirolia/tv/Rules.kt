/*
 * Picks the channel hide pattern: the first rules source whose text has a non-empty hide= line
 * wins, and otherwise the built-in pattern is used.
 */
package com.brirolia.tv

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * 远程规则：从 rules.txt 读取 hide= 频道过滤规则，全部取不到时回退内置规则。
 */
object Rules {
    private const val BUILTIN_HIDE =
        "翡翠台|明珠台|澳视|澳广|澳門|澳门|Macau|TDM|RTHK|HOY|ViuTV|開電視|开电视|myTV|tvb|TVBS|中天|東森|东森|華視|华视|台視|台视|中視|中视|公視|公视|民視|民视|三立|年代|八大電視|非凡|寰宇|靖天|龙华|千禧|佛教天|大愛|大爱|客家電視"

    private val RULE_URLS = listOf(
        "https://rules-a.example/main/rules.txt",
        "https://rules-b.example/main/rules.txt",
        "https://rules-c.example/main/rules.txt"
    )

    /** 远程 hide= 规则（多源回退）；取不到则兜底内置规则 */
    fun hidePattern(): String {
        for (u in RULE_URLS) {
            val t = fetch(u) ?: continue
            // Only the first trimmed line starting with hide= counts, and an empty value falls
            // through to the next source.
            val line = t.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("hide=") }
            val p = line?.removePrefix("hide=")?.trim()
            if (!p.isNullOrEmpty()) return p
        }
        return BUILTIN_HIDE
    }

    /**
     * Returns the body as UTF-8 text, or null on a non-2xx status or any exception, so a failing
     * source is skipped.
     */
    private fun fetch(url: String): String? {
        var c: HttpURLConnection? = null
        return try {
            c = URL(url).openConnection() as HttpURLConnection
            // A 6 s connect timeout and a 10 s read timeout bound each source attempt.
            c.requestMethod = "GET"; c.connectTimeout = 6000; c.readTimeout = 10000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "Mozilla/5.0 Android IPTVApp/1.0")
            if (c.responseCode !in 200..299) return null
            InputStreamReader(c.inputStream, Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) { null } finally { try { c?.disconnect() } catch (_: Exception) {} }
    }
}
