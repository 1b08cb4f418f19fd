/*
 * Sorts a channel into one of the display categories in ORDER. It checks the uppercased name
 * against keyword lists in a fixed priority. If no keyword matches, it falls back to the source
 * group label. Matching is a case-insensitive substring test, so one keyword can catch many
 * channel names.
 */
package com.brirolia.tv

import java.util.Locale

object Categorizer {
    /**
     * Every value that of() returns is in this list. 地方 and 其他 are reached only through the group
     * fallback.
     */
    val ORDER = listOf("央视", "卫视", "地方", "港澳台", "体育", "影视", "音乐", "其他")

    /**
     * Both the keyword and the name are uppercased before comparing, so "ViuTV" and "viu" match
     * the same names. Repeated entries do no harm because any() stops at the first hit.
     */
    private val HK_MO = listOf(
        "翡翠", "明珠", "TVB", "J2", "ViuTV", "viu", "开电视", "HOY", "Now", "凤凰", "港台",
        "RTHK", "澳视", "澳门", "Macau", "TDM", "有线", "中天", "东森", "华视", "台视", "中视",
        "公视", "民视", "三立", "年代", "八大", "非凡", "寰宇", "TVBS", "TV5", "好消息", "大爱",
        "客家", "靖天", "龙华", "WAKUWAKU", "Jade", "Pearl", "TVB Classic", "RTHK", "HOY",
        "ViuTV", "Now TV", "Hong Kong", "Macau", "TDM", "Taiwan", "EBC", "SETTV", "CTi", "CTS",
        "TTV", "PTS", "TITV", "Good TV", "Mei Ah", "FOXFH", "Asian Drama", "Pet Club",
        "Beautiful Life", "CGNTV", "NTD TV", "Supreme Master",
    )

    private val SPORT = listOf(
        "体育", "赛事", "CCTV5", "CCTV-5", "CCTV16", "CCTV-16", "奥运", "英超", "西甲", "NBA", "CBA",
        "足球", "篮球", "网球", "排球", "高尔夫", "F1", "UFC", "格斗", "咪咕视频", "咪咕体育",
    )

    private val MOVIE = listOf(
        "电影", "影视", "影院", "院线", "剧场", "故事片", "动作片", "邵氏", "HBO", " cinema", "动漫", "卡通", "少儿", "优漫",
    )

    private val MUSIC = listOf("音乐", "MV", "咪咕音乐", "音乐直播", "点歌")

    private val CCTV = listOf("CCTV", "央视", "CGTN", "CHC", "CNHD", "中国教育电视台")

    private val WS = listOf(
        "卫视", "北京卫视", "天津卫视", "河北卫视", "山西卫视", "内蒙古卫视", "辽宁卫视", "吉林卫视",
        "黑龙江卫视", "东方卫视", "江苏卫视", "浙江卫视", "安徽卫视", "福建卫视", "东南卫视",
        "江西卫视", "山东卫视", "河南卫视", "湖北卫视", "湖南卫视", "芒果卫视", "广东卫视",
        "深圳卫视", "广西卫视", "海南卫视", "重庆卫视", "四川卫视", "贵州卫视", "云南卫视",
        "西藏卫视", "陕西卫视", "甘肃卫视", "青海卫视", "宁夏卫视", "新疆卫视", "兵团卫视",
    )

    fun of(name: String, rawGroup: String): String {
        // Locale.ROOT keeps the uppercasing the same on every device locale. Chinese characters
        // pass through unchanged.
        val n = name.uppercase(Locale.ROOT)
        // First matching list wins, so order matters: "凤凰卫视" becomes 港澳台 because HK_MO is checked
        // before WS. CCTV names are never 港澳台, so "CCTV5" is not caught by the short "TV5".
        if (!n.contains("CCTV") && HK_MO.any { n.contains(it.uppercase(Locale.ROOT)) }) return "港澳台"
        if (CCTV.any { n.contains(it.uppercase(Locale.ROOT)) }) return "央视"
        if (SPORT.any { n.contains(it.uppercase(Locale.ROOT)) }) return "体育"
        if (MUSIC.any { n.contains(it.uppercase(Locale.ROOT)) }) return "音乐"
        // MOVIE is checked after MUSIC, so a name containing both 音乐 and 影视 is filed under 音乐.
        if (MOVIE.any { n.contains(it.uppercase(Locale.ROOT)) }) return "影视"
        // This is reached only when no earlier list matched. The bare "卫视" entry matches any name
        // that contains it.
        if (WS.any { n.contains(it.uppercase(Locale.ROOT)) }) return "卫视"

        // Bullets are stripped and the text trimmed. For example, "•体育•" becomes 体育, "新闻" becomes
        // 地方, and an empty group or 未分组 becomes 其他.
        val group = rawGroup.replace("•", "").trim()
        if (group.isEmpty() || group == "未分组") return "其他"
        return if (group in ORDER) group else "地方"
    }
}
