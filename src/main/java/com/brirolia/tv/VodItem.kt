package com.brirolia.tv

data class VodItem(
    val id: String,
    val name: String,
    val type: String,
    val remarks: String,      // 状态
    val year: String,
    val area: String,
    val blurb: String,
    val playUrl: String,      // 集数串:$$$ 分线路,# 分集,$ 分集名与地址
    val site: String,
    val pic: String = "",     // 封面 URL(默认空)
) {
    /** 多线路:按集序对齐,每集为 (首线集名, 各线路该集地址)。 */
    fun episodesMulti(): List<Pair<String, List<String>>> {
        // 各线路的地址列表,空线路过滤
        val lines = playUrl.split("\$\$\$")
            .map { src -> src.split("#").mapNotNull { seg ->
                seg.split("$", limit = 2).takeIf { it.size == 2 && it[1].trim().startsWith("http") }?.get(1)?.trim()
            } }
            .filter { it.isNotEmpty() }
        if (lines.isEmpty()) return emptyList()
        // 取首线的"集标签"作为对齐参考
        val firstLabels = playUrl.split("\$\$\$").first().split("#").mapNotNull { seg ->
            seg.split("$", limit = 2).takeIf { it.size == 2 && it[1].trim().startsWith("http") }?.get(0)?.trim()
        }
        // Count comes from the longest line; a shorter line adds no address for later episodes, so
        // an inner list can hold fewer than lines.size entries.
        val maxN = lines.maxOf { it.size }
        return (0 until maxN).map { i ->
            val tag = firstLabels.getOrElse(i) { "第${i + 1}集" }
            tag to lines.mapNotNull { it.getOrNull(i) }
        }
    }
    /** 第1线集数:(集名, 地址) */
    fun episodes(): List<Pair<String, String>> {
        val main = playUrl.split("\$\$\$").firstOrNull() ?: return emptyList()
        // limit = 2 keeps any further $ inside the address.
        return main.split("#").mapNotNull { seg ->
            seg.split("$", limit = 2).takeIf { it.size == 2 && it[1].startsWith("http") }?.let { it[0].trim() to it[1].trim() }
        }
    }
}
