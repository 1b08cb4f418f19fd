/*
 * Converts m3u text into Channel records in a single pass. The current name, group and URLs are
 * held in local state, which flush() emits and resets.
 */
package com.brirolia.tv

/**
 * m3u 解析：#EXTINF 行起一个频道（名取最后一个逗号后，分组取 group-title），
 * 其后的地址行都归它，直到下一个 #EXTINF；没有地址的频道丢弃。
 */
object M3uParser {
    private val GROUP = Regex("group-title=\"([^\"]*)\"")

    fun parse(text: String): List<Channel> {
        val out = mutableListOf<Channel>()
        var name: String? = null
        var group = ""
        val urls = mutableListOf<String>()
        fun flush() {
            // toList() copies the URLs, so the clear() below cannot empty a channel that has
            // already been stored.
            name?.let { if (urls.isNotEmpty()) out.add(Channel(it, group, urls.toList())) }
            urls.clear()
        }
        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.startsWith("#EXTINF")) {
                flush()
                // Example: '#EXTINF:-1 group-title="News",CCTV 1' gives name "CCTV 1" and group
                // "News".
                name = line.substringAfterLast(',').trim()
                group = GROUP.find(line)?.groupValues?.get(1) ?: ""
            } else if (line.isNotEmpty() && !line.startsWith("#") && name != null && line.contains("://")) {
                urls.add(line)
            }
        }
        flush()
        return out
    }
}
