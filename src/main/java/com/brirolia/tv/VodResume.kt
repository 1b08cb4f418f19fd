/*
 * Keeps a most-recent-first list of series playback positions as one JSON array string under the
 * key "list". Each change reloads the list through load, edits it, and rewrites the whole array
 * through write, so the keys used in load and write must match.
 */
package com.brirolia.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 断点续播：最多保存 [MAX] 部最近播放的影视。重复播放同一部会自动代替旧记录。
 * 数据按顺序用 JSON 数组存到 SharedPreferences，
 * 列表里第一个永远是最近一次播放的。
 */
object VodResume {
    private const val PREF = "vod_resume"
    const val MAX = 4

    data class Entry(
        val name: String,
        val site: String,
        val epNames: List<String>,
        val epUrls: List<String>,
        val idx: Int,
        val posMs: Long,
        val remarks: String
    )

    fun load(ctx: Context): List<Entry?> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString("list", "") ?: ""
        /**
         * The result always has MAX slots, padded with null. If parsing fails partway, the entries
         * read before the failure are kept.
         */
        val out = arrayOfNulls<Entry>(MAX)
        if (raw.isEmpty()) return out.toList()
        try {
            val arr = JSONArray(raw)
            // Stored entries beyond MAX are ignored.
            val n = minOf(arr.length(), MAX)
            for (i in 0 until n) {
                val o = arr.getJSONObject(i)
                out[i] = Entry(
                    o.getString("name"),
                    o.getString("site"),
                    o.getJSONArray("epN").let { a -> List(a.length()) { j -> a.optString(j) } },
                    o.getJSONArray("epU").let { a -> List(a.length()) { j -> a.optString(j) } },
                    o.getInt("idx"),
                    o.getLong("pos"),
                    o.optString("remarks")
                )
            }
        } catch (_: Exception) {}
        return out.toList()
    }

    fun save(ctx: Context, e: Entry) {
        val cur = load(ctx).filterNotNull().toMutableList()
        cur.removeAll { it.name == e.name } // 同名的旧记录被新记录代替
        cur.add(0, e)
        // For example, four stored entries plus a new name make five, so the oldest (last) entry
        // is dropped.
        while (cur.size > MAX) cur.removeAt(cur.size - 1)
        write(ctx, cur)
    }

    // 按槽位下标删除一条记录，越界时不做任何事
    fun remove(ctx: Context, index: Int) {
        val cur = load(ctx).toMutableList()
        // cur always has MAX slots here. Removing an empty slot rewrites the list unchanged.
        if (index >= 0 && index < cur.size) {
            cur[index] = null
            write(ctx, cur.filterNotNull())
        }
    }

    // name 用 equals 精确匹配；文件名如果纯数字（如 "1","2","3"）
    // 也不会误删别的剧，因为匹配的是整个名字
    fun removeByName(ctx: Context, name: String) {
        val cur = load(ctx).filterNotNull()
        write(ctx, cur.filter { it.name != name })
    }

    private fun write(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        for (x in list) arr.put(JSONObject().apply {
            put("name", x.name); put("site", x.site)
            put("idx", x.idx); put("pos", x.posMs)
            put("remarks", x.remarks)
            put("epN", JSONArray(x.epNames))
            put("epU", JSONArray(x.epUrls))
        })
        // commit writes synchronously, so the next load sees this list.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("list", arr.toString()).commit()
    }
}
