/*
 * Turns a user's node subscription into Clash-style one-line YAML proxy entries. The pasted text
 * and its URL are stored in private preferences. fetch downloads a subscription and unwrap
 * base64-decodes it unless it already looks like plain text. toProxiesBlock then either cuts the
 * list items out of a Clash "proxies:" section or converts each share link line by line. Inputs
 * that cannot be parsed are dropped or returned as null rather than thrown.
 */
package com.brirolia.tv

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import org.json.JSONObject

object NodeSub {
    private const val PREF = "tv_nodes"
    private const val KEY_SUB = "custom_sub"
    private const val KEY_URL = "custom_url"
    /**
     * Splits before each list item indented 0 to 4 spaces, so an item's continuation lines stay in
     * its block.
     */
    private val BLOCK_RE = Regex("\n(?=\\s{0,4}- )")

    /**
     * Returns an empty string when nothing has been saved.
     */
    fun customText(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_SUB, "") ?: ""

    fun customUrl(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_URL, "") ?: ""

    fun save(ctx: Context, text: String, url: String) {
        // Both values are trimmed before storing, and apply writes them asynchronously.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_SUB, text.trim())
            .putString(KEY_URL, url.trim())
            .apply()
    }

    // 在线订阅: 返回明文（已解码 base64），失败 null
    fun fetch(url: String): String? {
        // This is blocking network I/O, so callers must run it off the Android main thread.
        var c: HttpURLConnection? = null
        return try {
            c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "GET"; c.connectTimeout = 8000; c.readTimeout = 20000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12) IPTVApp/1.0")
            // Any non-2xx status gives null; the finally block still disconnects on this early
            // return.
            if (c.responseCode !in 200..299) return null
            val raw = c.inputStream.bufferedReader().use { it.readText() }.trim()
            unwrap(raw)
        } catch (_: Exception) { null } finally {
            try { c?.disconnect() } catch (_: Exception) {}
        }
    }

    // 解开 base64 整包订阅；明文/Clash yaml 原样返回
    fun unwrap(raw: String): String {
        // Text containing a Clash key or any scheme separator is treated as plain and not decoded.
        if (raw.contains("proxies:") || raw.contains("://")) return raw
        return try {
            // Every character other than letters, digits, "+", "/", "=" and newlines is stripped
            // before decoding; if decoding throws, the raw input comes back.
            val b = android.util.Base64.decode(
                raw.filter { it.isLetterOrDigit() || it in "+/=\n" },
                android.util.Base64.DEFAULT)
            String(b).trim()
        } catch (_: Exception) { raw }
    }

    // 把 Clash yaml 或分享链接列表，转成 YAML 单行块
    fun toProxiesBlock(text: String): List<String> {
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        // Any "proxies:" marker routes the whole text to the Clash parser; otherwise only lines
        // containing "://" are tried, and links fromShareLink rejects are dropped.
        if (t.contains("proxies:")) return fromClash(t)
        return t.lineSequence().map { it.trim() }
            .filter { it.contains("://") }
            .mapNotNull { fromShareLink(it) }
            .toList()
    }

    private fun fromClash(yaml: String): List<String> {
        val i = yaml.indexOf("proxies:")
        if (i < 0) return emptyList()
        // Skips the eight characters of "proxies:" itself.
        val seg = yaml.substring(i + 8)
        // The section ends at the first unindented, non-list line containing ":", which is the
        // next top-level key. If there is none, the section runs to the end of the text.
        val endIdx = seg.lines().indexOfFirst {
            it.isNotEmpty() && !it.startsWith(" ") && !it.startsWith("\t") &&
                !it.trimStart().startsWith("- ") && ":" in it
        }
        val body = if (endIdx >= 0) seg.lines().take(endIdx).joinToString("\n") else seg
        val out = mutableListOf<String>()
        for (b in body.split(BLOCK_RE)) {
            val s = b.trimEnd()
            // A block is kept only if it is a list item naming both a name and a server.
            if (s.trimStart().startsWith("- ") && "name:" in s && "server:" in s)
                out.add(s.trimStart())
        }
        return out
    }

    private fun fromShareLink(link: String): String? {
        val scheme = link.substringBefore("://").lowercase()
        val q = parseQuery(link)
        // The fragment after the last "#" is URL-decoded to give the node name. An absent or
        // undecodable fragment falls back to the default name.
        val tag = runCatching { URLDecoder.decode(link.substringAfterLast("#", ""), "UTF-8") }
            .getOrDefault("自定义节点").ifEmpty { "自定义节点" }
        try {
            val rest = link.substringAfter("://").substringBefore("#")
            val hp = rest.substringBefore("/").substringBefore("?")
            val port = hp.substringAfterLast("@").substringAfter(":", "443").toIntOrNull() ?: 443
            val host = hp.substringBeforeLast(":").substringAfterLast("@")
            if (host.isEmpty()) return null
            // Quotes are removed because the name is written inside double quotes.
            val nm = tag.replace("\"", "").ifEmpty { "自定义节点" }
            val sb = StringBuilder()
                .append("- {name: \"").append(nm).append("\", type: ").append(scheme)
                .append(", server: ").append(host).append(", port: ").append(port)
            when (scheme) {
                "ss" -> {
                    val userinfo = rest.substringBefore("#").substringBefore("?")
                    val up = userinfo.substringBefore("@")
                    // The part before "@" should decode to "method:password"; if it is not base64,
                    // it is split as it stands.
                    val dec = runCatching { String(android.util.Base64.decode(up, android.util.Base64.DEFAULT)) }
                        .getOrDefault(up)
                    sb.append(", cipher: ").append(dec.substringBefore(":"))
                        .append(", password: \"").append(dec.substringAfter(":").replace("\"", "")).append("\"")
                }
                "vmess" -> {
                    val js = runCatching {
                        JSONObject(String(android.util.Base64.decode(link.substringAfter("://"),
                            android.util.Base64.DEFAULT)))
                    }.getOrNull() ?: return null
                    // Drops the generic prefix so the entry is rebuilt from the JSON. The host and
                    // port parsed from the URL are used only when "add" or "port" are missing.
                    sb.setLength(0)
                    // The node name is the JSON's ps; the default name is used only when it is empty.
                    sb.append("- {name: \"").append(js.optString("ps").replace("\"", "").ifEmpty { nm }).append("\", type: vmess, server: ")
                        .append(js.optString("add", host)).append(", port: ").append(js.optInt("port", port))
                        .append(", uuid: ").append(js.optString("id"))
                        .append(", alterId: ").append(js.optInt("aid", 0))
                        .append(", cipher: ").append(js.optString("scy", "auto"))
                        .append(", udp: true")
                    if (js.optString("tls") == "tls")
                        sb.append(", tls: {servername: ").append(js.optString("sni", host)).append("}")
                }
                "vless" -> sb.append(", uuid: ").append(link.substringAfter("://").substringBefore("@"))
                    .append(", udp: true")
                "trojan" -> sb.append(", password: ").append(link.substringAfter("://").substringBefore("@"))
                    .append(", sni: ").append(q["sni"] ?: host).append(", udp: true")
                "tuic" -> run {
                    val userinfo = link.substringAfter("://").substringBefore("@")
                    sb.append(", uuid: ").append(userinfo.substringBefore(":"))
                        .append(", password: \"").append(userinfo.substringAfter(":").replace("\"",""))
                        .append("\", udp: true")
                }
                "hysteria2", "hy2" -> run {
                    val pw = link.substringAfter("://").substringBefore("@").substringBefore("?")
                    sb.append(", password: \"").append(pw.replace("\"", "")).append("\"")
                    if (q["sni"] != null) sb.append(", sni: ").append(q["sni"])
                    // The obfs type defaults to salamander. insecure is true only for the query
                    // value "1". The bandwidth figures are fixed.
                    sb.append(", obfs: ").append(q["obfs"] ?: "salamander")
                    if (q["obfs-password"] != null) sb.append(", obfs-password: ").append(q["obfs-password"])
                    sb.append(", insecure: ").append(if (q["insecure"] == "1") "true" else "false")
                    sb.append(", up: \"20 Mbps\", down: \"100 Mbps\"")
                }
                else -> return null
            }
            sb.append("}")
            return sb.toString()
        } catch (_: Exception) { return null }
    }

    private fun parseQuery(link: String): Map<String, String> {
        // Takes the text after the first "?" up to "#". Keys without "=" map to "", a repeated key
        // keeps its last value, and any decoding error yields an empty map.
        val qs = link.substringAfter("?", "").substringBefore("#")
        if (qs.isEmpty()) return emptyMap()
        return try {
            qs.split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to
                    URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
        } catch (_: Exception) { emptyMap() }
    }
}
