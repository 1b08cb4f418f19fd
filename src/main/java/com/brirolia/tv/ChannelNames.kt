/*
 * Turns English channel names into Chinese display names. It first strips resolution tags and
 * bracketed text, then returns the value of the first map key found in the cleaned name, ignoring
 * case. If no key matches, the name comes back unchanged.
 */
package com.brirolia.tv

object ChannelNames {
    /**
     * linkedMapOf keeps insertion order, so earlier keys win. "Golden Jade" maps to 翡翠台(海外) before
     * "Jade" gets a chance to match.
     */
    private val MAP = linkedMapOf(
        "Golden Jade" to "翡翠台(海外)",
        "Jade" to "翡翠台",
        "Pearl" to "明珠台",
        "TVB Classic" to "TVB经典台",
        "TVB Finance" to "TVB财经台",
        "Asian Drama" to "亚洲剧集",
        "Mei Ah Movie Channel" to "美亚电影",
        "RTHK TV 31" to "港台电视31",
        "RTHK TV 32" to "港台电视32",
        "RTHK TV 33" to "港台电视33",
        "RTHK TV 34" to "港台电视34",
        "RTHK TV 35" to "港台电视35",
        "HOY TV" to "HOY电视台",
        "HOY Infotainment" to "HOY资讯台",
        "HOY International" to "HOY国际台",
        "ViuTV" to "ViuTV",
        "Hong Kong International Business" to "HKIBC财经",
        "Pet Club TV" to "宠物频道",
        "Beautiful Life TV" to "美丽人生",
        "Taiwan Indigenous TV" to "台湾原住民电视",
        "Good TV" to "好消息电视台",
        "Good 2" to "好消息2台",
        "CGNTV Chinese" to "CGNTV中文",
        "NTD TV" to "新唐人亚太",
        "Supreme Master TV" to "唯心电视",
        "Dali TV" to "大理卫视",
    )

    /**
     * Removes tags such as "(1080p)" or "(4k)" and any […] block.
     */
    private val RES = Regex("\\((\\d+p|\\d+k)\\)|\\[[^]]*]")

    fun cn(name: String): String {
        val n = RES.replace(name, "").trim()
        for ((k, v) in MAP) {
            if (n.contains(k, ignoreCase = true)) return v
        }
        // Returns the original input, not the cleaned n, so the tags stay when no key matches.
        return name
    }
}
