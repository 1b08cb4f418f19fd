/*
 * Robolectric tests of the data rules behind the screens: M3U parsing and categorization, the four
 * favourite slots, the cache fallback of the source list, and VodRepo's search, paging and URL
 * resolution. staleCache writes host names into a down file under STUB_CTL_DIR to make source
 * fetches fail. tearDown deletes that file and clears VodRepo's noTypeSupport flag by reflection,
 * so each test starts from the same state.
 */
package com.brirolia.tv

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RepoRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Without the variable, the path never exists and delete does nothing.
     */
    private val down = File(System.getenv("STUB_CTL_DIR") ?: "/nonexistent", "down")

    private fun typeRoute() = VodRepo::class.java.getDeclaredField("noTypeSupport").apply { isAccessible = true }.setBoolean(null, false)

    @After fun tearDown() { down.delete(); typeRoute() }

    private fun names(r: Pair<List<VodItem>, String>) = r.first.map { it.name }

    // M3uParser: group-title, several urls, channel without url dropped; Categorizer keyword order and group fallback
    @Test fun m3uAndCategories() {
        // Covers header attributes, a comma inside a quoted attribute, spaces around the name, an
        // option line and a blank line between two URLs, an entry with no URL (dropped), and an
        // entry with no group-title (empty group).
        val m3u = "#EXTM3U x-tvg-url=\"a,b\"\n#EXTINF:-1 tvg-name=\"x,y\" group-title=\"央视\", CCTV-1 \n" +
            "http://a/1.m3u8\n#EXTVLCOPT:http-user-agent=x\n\nhttp://b/1.m3u8\n#EXTINF:-1,无地址\n#EXTINF:-1,湖南卫视\nhttp://c/2.m3u8\n"
        assertEquals(listOf(Channel("CCTV-1", "央视", listOf("http://a/1.m3u8", "http://b/1.m3u8")), Channel("湖南卫视", "", listOf("http://c/2.m3u8"))),
            M3uParser.parse(m3u))
        val c = Categorizer::of
        // Name keywords win over the group: 凤凰卫视中文台 in group 卫视 gives 港澳台, and CCTV5+ in group 体育
        // gives 央视; 家有购物 in group 购物 gives 地方, and unmatched names give 其他.
        assertEquals(listOf("港澳台", "港澳台", "体育", "音乐", "影视", "卫视", "其他", "其他", "地方", "体育", "央视"),
            listOf(c("凤凰卫视中文台", "卫视"), c("tvbs新闻", ""), c("nba直播", ""), c("音乐之声 MV", "电影"), c("经典电影台", ""),
                c("湖南卫视", "地方"), c("无名", ""), c("无名", "未分组"), c("家有购物", "购物"), c("赛场", "•体育•"), c("CCTV5+", "体育")))
    }

    // Favorites: full row refused, same channel twice keeps one slot, swap out of range ignored, blank rename
    @Test fun favouriteSlots() {
        val F = Favorites
        assertTrue(F.add(app, "一", "CCTV-1")); assertTrue(F.add(app, "二", "CCTV-2"))
        // Adding a channel that is already present renames its slot instead of using a new one.
        assertTrue(F.add(app, "一套", "CCTV-1"))
        assertEquals(listOf("一套", "二", null, null), F.load(app).map { it?.short })
        // A swap with an index outside 0..3 changes nothing.
        F.swap(app, 1, 4); F.swap(app, -1, 0)
        assertEquals(listOf("CCTV-1", "CCTV-2", null, null), F.load(app).map { it?.channel })
        // After slots 0 and 3 are swapped, a blank rename makes the short name fall back to the
        // channel name.
        F.swap(app, 0, 3); F.rename(app, "CCTV-1", " ")
        assertEquals(listOf(null, "二", null, "CCTV-1"), F.load(app).map { it?.short })
        // New adds fill the first empty slots, index 0 and then index 2.
        assertTrue(F.add(app, "三", "CCTV-3")); assertTrue(F.add(app, "四", "CCTV-4"))
        // A full row refuses any add, even for a channel that is already present.
        assertFalse(F.add(app, "五", "CCTV-5")); assertFalse(F.add(app, "二", "CCTV-2"))
        assertEquals(listOf("三", "二", "四", "CCTV-1"), F.load(app).map { it?.short })
    }

    // SourceRepo.load: sources down -> its own cache read back with the 上次缓存 note; nothing cached -> 没拉到任何频道
    @Test fun staleCache() {
        val fresh = SourceRepo.load(app)
        assertTrue(fresh.note, fresh.channels.size > 5 && !fresh.fromCache)
        // Lists the hosts to treat as down, one per line.
        down.writeText("raw.giteeusercontent.com\nraw.githubusercontent.com\ncdn.jsdelivr.net\n")
        val stale = SourceRepo.load(app)
        // The stale note reports the cached channel count, the same as the fresh load.
        assertEquals("上次缓存 · ${fresh.channels.size} 个频道（源仓库暂时不可用）", stale.note)
        assertTrue(stale.fromCache)
        assertEquals(fresh.channels, stale.channels)
        // Removing the cache file leaves nothing to fall back to.
        File(app.filesDir, "sources_cache.m3u").delete()
        val none = SourceRepo.load(app)
        assertEquals("没拉到任何频道，检查网络", none.note)
        assertEquals(0, none.channels.size)
    }

    // VodRepo: blocked title dropped; category pages with &pg= and keeps its type; resolve opens the wrapper page
    @Test fun vodRepo() {
        typeRoute()
        // A blocked keyword gives an empty list and the note that no site found it.
        assertEquals(emptyList<String>() to "所有影视站都没搜到「伦理」", VodRepo.search(app, "伦理").let { names(it) to it.second })
        // Page 1 has four items and page 2 the next two, both from the first site.
        assertEquals(listOf("开心鬼邻居", "铁拳追击", "笑傲厨房", "龙城风云") to "vod-a.example", VodRepo.category(app, "电影", 1).let { names(it) to it.second })
        assertEquals(listOf("午夜列车", "夏日笑料"), names(VodRepo.category(app, "电影", 2)))
        assertEquals(listOf("长安小吏", "山河人家"), names(VodRepo.category(app, "电视剧", 1)))
        assertEquals(listOf("大江大河纪行"), names(VodRepo.category(app, "纪录片", 1)))
        // A wrapper page is resolved to its stream; a direct stream URL comes back unchanged.
        assertEquals("http://vod-a.example/hls/201/1/index.m3u8", VodRepo.resolve("http://vod-a.example/play/201-1.html"))
        val direct = "http://vod-cdn.example/hls/201/1/index.m3u8"
        assertEquals(direct, VodRepo.resolve(direct))
    }
}
