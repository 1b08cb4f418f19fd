package com.brirolia.tv

import android.content.Context

/**
 * 收藏：4 个固定槽位，可增删换位。
 *  - 一个频道(channel) 只能占一个槽；新增时若该频道已在别槽则自动腾出原槽（不重复）。
 *  - 存储：SharedPreferences，每行一条 "短名\u0001频道名"，空槽为空行。
 */
object Favorites {
    const val MAX = 4
    private const val PREF = "tv_favs"
    private const val KEY = "list"
    data class Fav(val short: String, val channel: String)

    fun load(ctx: Context): List<Fav?> {
        /**
         * With nothing stored, split yields one empty line, so all four slots load as null.
         */
        val parts = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "")!!.split("\n")
        return (0 until MAX).map { i ->
            val p = parts.getOrNull(i)
            // Any line without the separator, including an empty one, becomes an empty slot.
            if (p != null && p.contains("\u0001")) p.split("\u0001").let { Fav(it[0], it[1]) } else null
        }
    }

    fun save(ctx: Context, slots: List<Fav?>) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY, slots.take(MAX).joinToString("\n") { it?.let { f -> "${f.short}\u0001${f.channel}" } ?: "" })
            .commit() // 同步落盘
    }

    /** 新增收藏：放入首个空位。成功返回 true；已满(4个)返回 false。同一频道叠加不重复：若已在别槽，先腾出原槽再放。 */
    fun add(ctx: Context, short: String, channel: String): Boolean {
        val s = load(ctx).toMutableList()
        // The full check runs before clearing a duplicate, so re-adding a channel that is already
        // present fails when all four slots are filled.
        if (s.count { it != null } >= MAX) return false          // 满了，必须先删
        val prev = s.indexOfFirst { it?.channel == channel }      // 同频道已收藏在别槽 → 腾出（取消那个）
        if (prev >= 0) s[prev] = null
        val emptyIdx = s.indexOfFirst { it == null }
        if (emptyIdx < 0) return false
        // The entry goes to the first empty slot, not back into the vacated one: slots [null, A,
        // C, null] plus C clear index 2 and put C at index 0.
        s[emptyIdx] = Fav(short.ifBlank { channel }, channel)
        save(ctx, s); return true
    }

    /** 按频道名改显示名。空名 → 用频道名。 */
    fun rename(ctx: Context, channel: String, short: String) {
        save(ctx, load(ctx).map { if (it?.channel == channel) Fav(short.ifBlank { channel }, channel) else it })
    }

    /** 取消频道的收藏（按频道名，清掉它占的那个槽）。 */
    fun remove(ctx: Context, channel: String) {
        save(ctx, load(ctx).map { if (it?.channel == channel) null else it })
    }

    /** 交换两个槽的内容（用于手动换位）。越界忽略。 */
    fun swap(ctx: Context, a: Int, b: Int) {
        val s = load(ctx).toMutableList()
        if (a !in s.indices || b !in s.indices) return
        val t = s[a]; s[a] = s[b]; s[b] = t
        save(ctx, s)
    }
}
