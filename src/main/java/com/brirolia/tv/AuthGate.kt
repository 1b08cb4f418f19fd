/*
 * Decides whether this device may run: deviceCode hashes a device identifier into an XXXX-XXXX
 * code, and fetchList downloads the allowlist from the first source that yields a valid table.
 * check looks the code up there and stores the outcome in shared preferences. When no source
 * works, check returns the stored outcome, which is false until a fetch has succeeded.
 */
package com.brirolia.tv

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设备授权（放行名单）。
 *   1) 本机算设备码：SHA-256(设备标识 + SALT) 前 8 位大写十六进制 → XXXX-XXXX
 *      设备标识优先取 box_uid，无则 android_id。
 *   2) 联网拉名单（allowed.b64，地址可被 Boot 覆盖），按本码查：
 *      命中且（无到期日 或 今天 ≤ 到期日）→ 授权 ok=true；结果缓存到本地。
 *   3) 拉取失败 → 用上次缓存的 ok（首次拉失败默认不放行）。
 */
object AuthGate {
    private const val PREF = "tv_auth"
    // 识别码 = SHA-256(设备标识 + SALT) 取前8位。改这里会让所有已发码失效。
    private const val SALT = "SALT_PLACEHOLDER"
    private val URLS = listOf(
        "https://mirror1.example/allowed.b64",
        "https://mirror2.example/allowed.b64",
        "https://mirror3.example/allowed.b64",
    )

    /** 本地算本机设备码，展示给管理员登记。 */
    fun deviceCode(ctx: Context): String {
        val ref = runCatching {
            Settings.Global.getString(ctx.contentResolver, "box_uid")
        }.getOrNull()
        // box_uid wins when non-blank, and a read that throws counts as absent. If android_id is
        // also null, the literal "null" is hashed, so such devices share one code.
        val id = if (!ref.isNullOrBlank()) ref
                 else Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "null"
        val hex = MessageDigest.getInstance("SHA-256")
            .digest("$id$SALT".toByteArray())
            .joinToString("") { "%02X".format(it) }
        // Only the first 8 of the 64 hex digits are kept, for example 3F9A-0C21.
        return hex.substring(0, 4) + "-" + hex.substring(4, 8)
    }

    private data class Entry(val code: String, val expire: String?)

    /** 解析名单：每行 `XXXX-XXXX | <备注> | <到期日 yyyy-MM-dd>`；到期日 "-"/空=永久。
     *  任一行非法返回 null（校验失败）。 */
    private fun parseTable(text: String): List<Entry>? {
        val out = mutableListOf<Entry>()
        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            // Splitting always yields at least one field, so f[0] exists even without separators.
            // The note field is ignored.
            val f = line.split("|").map { it.trim() }
            val c = f[0].uppercase()
            // One malformed line rejects the whole table, and fetchList then moves on to the next
            // source.
            if (!c.matches(Regex("[0-9A-Z]{4}-[0-9A-Z]{4}"))) return null
            val date = if (f.size >= 3 && f[2].isNotEmpty() && f[2] != "-") f[2] else null
            if (date != null && !date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return null
            out.add(Entry(f[0].uppercase(), date))
        }
        return out
    }

    private fun fetchList(ctx: Context): List<Entry>? {
        // Integer division changes this value every five minutes. For example, 600000 and 899999
        // ms both give 2.
        val bucket = System.currentTimeMillis() / 300_000
        for (u in (Boot.allowedOverride() ?: URLS)) {
            try {
                val c = URL("$u?cb=$bucket").openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 8000
                c.setRequestProperty("User-Agent", "Mozilla/5.0")
                val raw: ByteArray = c.inputStream.use { it.readBytes() }
                c.disconnect()
                // The body may be Base64 or plain text. If decoding throws, the raw bytes are
                // parsed as is.
                val text = try { String(Base64.decode(raw, Base64.DEFAULT)) } catch (e: Exception) { String(raw) }
                val table = parseTable(text) ?: continue
                return table
            } catch (e: Exception) { }
        }
        return null
    }

    /** 联网校验；失败用上次结果。返回是否授权。 */
    fun check(ctx: Context): Boolean {
        val code = deviceCode(ctx)
        val table = fetchList(ctx)
        val pref = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (table == null) return pref.getBoolean("ok", false)   // 拉取失败 → 上次；首次则 false

        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        // Fixed-width, zero-padded date strings compare in date order, and the expiry day itself
        // still passes.
        val ok = table.any { it.code == code.uppercase() && (it.expire == null || todayStr <= it.expire) }
        pref.edit().putBoolean("ok", ok).apply()
        return ok
    }
}
