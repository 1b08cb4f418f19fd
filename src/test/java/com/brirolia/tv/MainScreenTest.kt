/*
 * Robolectric tests of MainActivity's live and VOD screens and of the VOD detail screen, driven
 * through real clicks, touch events and the main looper. setUp clears VodRepo's noTypeSupport flag
 * by reflection, saves HK direct access as available with the current time, sets Boot.adShown and
 * refreshes a group before any activity is built. The helpers walk the view tree depth-first to
 * find views by text. Rows are read only from the RecyclerView children currently laid out, so
 * off-screen items are not seen. Started activities are taken from the shadow activity's queue,
 * one per call, so each started() consumes the next one.
 */
package com.brirolia.tv

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity
    private val P = PlayerActivity

    @Before fun setUp() {
        // Clears a private static flag in VodRepo by reflection, so every test starts from the
        // same VodRepo setting.
        VodRepo::class.java.getDeclaredField("noTypeSupport").apply { isAccessible = true }.setBoolean(null, false)
        // Marks HK direct as reachable with a fresh timestamp; liveList's status line then ends
        // with the note that HK direct is available.
        app.getSharedPreferences("tv_direct", 0).edit().putBoolean("hk_direct", true)
            .putLong("hk_direct_time", System.currentTimeMillis()).commit()
        Boot.adShown = true
        Boot.refreshGroup("5B6D-2E7F")
    }

    private fun start(vod: Boolean = false) {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // VOD mode counts as ready once the status shows the first site name; live mode waits up
        // to 40 s for the remote-list status.
        if (vod) { a.findViewById<View>(R.id.modeVod).performClick(); Wait.until { txt(R.id.status) == "vod-a.example" } }
        else Wait.until(40_000) { txt(R.id.status).startsWith("远端") }
    }
    /**
     * Advances the paused main looper by ms, running every posted or delayed task due in that
     * span; the double-tap and long-press checks depend on this.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun txt(id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Pre-order flattening: the view itself comes first, then each child's subtree, so first() in
     * byText returns the outermost match.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun byText(root: View, t: String) = views(root).first { it is TextView && it.text.toString() == t }
    private fun tab(t: String) = byText(a.findViewById(R.id.tabs), t).performClick()
    /**
     * drop(1) skips the tabs container itself; every other view under it must be a TextView, or
     * the cast throws.
     */
    private fun tabs() = views(a.findViewById(R.id.tabs)).drop(1).map { (it as TextView).text.toString() }
    private val list get() = a.findViewById<RecyclerView>(R.id.channels)
    private fun rows(id: Int = R.id.name) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    private fun row(t: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { views(it).any { v -> v is TextView && v.text.toString().endsWith(t) } }
    private fun slots() = listOf(R.id.fav_slot_0, R.id.fav_slot_1, R.id.fav_slot_2, R.id.fav_slot_3).map { txt(it) }
    private fun started() = shadowOf(a).nextStartedActivity
    /**
     * Builds one motion event at (5, 5) inside the view; down is the gesture start time and t the
     * event time, and tap and long-press detection compare these.
     */
    private fun ev(v: View, act: Int, down: Long, t: Long) = v.dispatchTouchEvent(MotionEvent.obtain(down, t, act, 5f, 5f, 0))
    /**
     * A tap is a down and an up 30 ms apart.
     */
    private fun tap(v: View, t: Long) { ev(v, MotionEvent.ACTION_DOWN, t, t); ev(v, MotionEvent.ACTION_UP, t, t + 30) }
    private fun go(kw: String) { a.findViewById<EditText>(R.id.search).setText(kw); a.findViewById<View>(R.id.btnGo).performClick() }
    /**
     * Resume record with two episodes, a chosen episode index and a saved position of 5000 ms.
     */
    private fun resume(name: String, idx: Int) = VodResume.Entry(name, "vod-a.example", listOf("第1集", "第2集"), listOf("http://e/1.m3u8", "http://e/2.m3u8"), idx, 5000L, "全2集")

    // J2: status note, tabs with counts, a tab's channels, click plays (MODE_AUTO for needsProxy)
    @Test fun liveList() {
        start()
        assertEquals("远端源清单 · 2/3 个源 · 13 个频道（已隐藏 2 个） · 港澳台直连可用", txt(R.id.status))
        assertEquals(listOf("央视 2", "卫视 2", "地方 1", "港澳台 4", "体育 1", "影视 1", "音乐 1", "其他 1"), tabs())
        // The first tab is selected at start, and its two channels are numbered from 1.
        assertEquals(listOf("1　CCTV-1", "2　CCTV-5"), rows())
        assertEquals("央视 · 4 条线路", rows(R.id.sub)[0])
        row("CCTV-1").performClick()
        var i = started()
        assertEquals("CCTV-1", i.getStringExtra(P.EXTRA_NAME))
        // Lines come in host order b, a, c, a; only the fourth entry (n == 3) has the hd path, so
        // the second "a" is a different stream.
        assertEquals(listOf("b", "a", "c", "a").mapIndexed { n, h -> "http://live-$h.example/live/cctv1${if (n == 3) "hd" else ""}/index.m3u8" },
            i.getStringArrayExtra(P.EXTRA_URLS)!!.toList())
        // Ordinary live channels carry no mode extra; only the HK channel below gets MODE_AUTO.
        assertNull(i.getStringExtra(P.EXTRA_MODE))
        // Idles briefly so the list is rebound with the new tab's channels before a row is looked
        // up.
        tab("港澳台 4"); idle(100)
        row("翡翠台").performClick()
        i = started()
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(listOf("http://hk-live.example/hk/jade/index.m3u8", "http://hk-live.example/hk/jade-b/index.m3u8"), i.getStringArrayExtra(P.EXTRA_URLS)!!.toList())
        assertEquals(P.MODE_AUTO, i.getStringExtra(P.EXTRA_MODE))
    }

    // J5: add by long press, tap plays, double tap arms / tap disarms, long press edits
    @Test fun favourites() {
        start()
        // Each long press fills the next empty slot, in order.
        row("CCTV-1").performLongClick(); row("CCTV-5").performLongClick()
        assertEquals(listOf("CCTV-1", "CCTV-5", "空位", "空位"), slots())
        val s = a.findViewById<TextView>(R.id.fav_slot_0)
        // Idling 400 ms after a single tap lets it resolve as play instead of waiting for a second
        // tap.
        tap(s, SystemClock.uptimeMillis()); idle(400)
        assertEquals("CCTV-1", started().getStringExtra(P.EXTRA_NAME))
        val t = SystemClock.uptimeMillis()
        // Two taps 100 ms apart count as a double tap: the slot dims to alpha 0.4 and nothing is
        // started.
        tap(s, t); tap(s, t + 100); idle(400)
        assertEquals(0.4f, s.alpha); assertNull(started())
        // A single tap on the dimmed slot restores full alpha and still starts nothing.
        tap(s, SystemClock.uptimeMillis()); idle(400)
        assertEquals(1f, s.alpha); assertNull(started())
        val d = SystemClock.uptimeMillis()
        // Holding the down event for 1000 ms of looper time triggers the long press that opens the
        // edit dialog.
        ev(s, MotionEvent.ACTION_DOWN, d, d); idle(1000); ev(s, MotionEvent.ACTION_UP, d, d + 1000)
        val ed = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("编辑收藏（长按频道可添加）", ed.findViewById<TextView>(R.id.title).text.toString())
        val box = ed.findViewById<ViewGroup>(R.id.list)
        assertEquals(4, box.childCount)
        byText(box, "改名").performClick()
        val rn = ShadowAlertDialog.getLatestAlertDialog()
        // The rename dialog's only input is found by type, since it has no id to look up.
        views(rn.window!!.decorView).filterIsInstance<EditText>().first().setText("一套")
        rn.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(100)
        assertEquals(listOf("一套", "CCTV-5", "空位", "空位"), slots())
        // box still points at the edit dialog, and byText takes the first match, which is slot 0's
        // row; moving it down swaps slots 0 and 1.
        byText(box, "下移").performClick()
        assertEquals(listOf("CCTV-5", "一套", "空位", "空位"), slots())
        // Delete on slot 0 now removes CCTV-5 and leaves that slot empty, without shifting 一套 up.
        byText(box, "删除").performClick()
        assertEquals(listOf("空位", "一套", "空位", "空位"), slots())
    }

    // J6: VOD tabs, a category's grid + status, the end of the list appends the next page
    @Test fun vodBrowse() {
        start(vod = true)
        assertEquals(listOf("最新", "电影", "电视剧", "动漫", "综艺", "纪录片"), tabs())
        tab("电影")
        // Waits for at least four items, the size of page 1 for this category.
        Wait.until { txt(R.id.status) == "vod-a.example" && list.adapter!!.itemCount >= 4 }
        assertEquals(listOf("开心鬼邻居", "铁拳追击", "笑傲厨房", "龙城风云"), rows(R.id.vodName).take(4))
        // Scrolling to the fourth item reaches the end of page 1, which appends page 2's two
        // items: 4 + 2 = 6.
        list.scrollToPosition(3)
        Wait.until { list.adapter!!.itemCount == 6 }
        assertEquals(6, list.adapter!!.itemCount)
        // Page 2's first item follows directly at index 4.
        assertEquals("午夜列车", rows(R.id.vodName)[4])
    }

    // J7: keyword + Go, same title from two sites on two rows; blank keyword runs nothing
    @Test fun vodSearch() {
        start(vod = true)
        go("铁拳")
        Wait.until { txt(R.id.status).startsWith("2 个") }
        assertEquals("2 个影视站 · 同名多源分行显示", txt(R.id.status))
        assertEquals(listOf("铁拳追击", "铁拳追击"), rows(R.id.vodName))
        // The sub line of each row names its site, so the two rows with the same title differ only
        // there.
        assertEquals(listOf("a", "b").map { "动作片 · 2023 · 中国大陆 · HD · 源:vod-$it.example" }, rows(R.id.vodSub))
        // A keyword of only spaces runs no search: the status and the two rows stay.
        go("  "); idle(500)
        assertEquals("2 个影视站 · 同名多源分行显示", txt(R.id.status))
        assertEquals(2, list.adapter!!.itemCount)
    }

    // J8: a VOD item opens the detail screen; From start / Resume start the player
    @Test fun vodDetail() {
        start(vod = true)
        tab("电视剧")
        Wait.until { rows(R.id.vodName) == listOf("长安小吏", "山河人家") }
        row("山河人家").performClick()
        val it = started()
        assertEquals(VodDetailActivity::class.java.name, it.component!!.className)
        // Built again from the same intent each time, so it picks up resume records saved after
        // the earlier build.
        fun detail() = Robolectric.buildActivity(VodDetailActivity::class.java, Intent(it)).setup().get()
        var d = detail()
        assertEquals("山河人家  ·  全3集", d.findViewById<TextView>(R.id.vodTitle).text.toString())
        assertEquals("三代人守着一座山村的四十年。", d.findViewById<TextView>(R.id.vodBlurb).text.toString())
        // With no resume record for this title, the resume button is hidden.
        assertEquals(View.GONE, d.findViewById<View>(R.id.btnResume).visibility)
        assertEquals(listOf("第1集", "第2集", "第3集"), views(d.findViewById(R.id.epGrid)).drop(1).map { (it as TextView).text.toString() })
        d.findViewById<View>(R.id.btnFrom).performClick()
        var p = shadowOf(d).nextStartedActivity
        // From start begins at episode index 0.
        assertEquals(0, p.getIntExtra(P.EXTRA_EP_INDEX, -1))
        assertEquals("山河人家 · 第1集", p.getStringExtra(P.EXTRA_NAME))
        // An episode entry holds a wrapper page and a direct stream joined by EP_ALT_SEP.
        assertEquals("http://vod-a.example/play/201-1.html${P.EP_ALT_SEP}http://vod-cdn.example/hls/201/1/index.m3u8",
            p.getStringArrayExtra(P.EXTRA_EP_URLS)!![0])
        VodResume.save(app, resume("山河人家", 1))
        d = detail()
        // The resume label shows the saved index 1 as the second episode.
        d.findViewById<TextView>(R.id.btnResume).apply { assertEquals("▶ 继续 第2集", text.toString()) }.performClick()
        p = shadowOf(d).nextStartedActivity
        assertEquals(1, p.getIntExtra(P.EXTRA_EP_INDEX, -1))
        assertEquals(5000L, p.getLongExtra(P.EXTRA_START_POS, 0))
    }

    // J10: continue-watching slots in VOD mode: tap resumes, long press removes, fresh on return
    @Test fun continueWatching() {
        // Two saves; the slots then list the later one first.
        VodResume.save(app, resume("长安小吏", 0)); VodResume.save(app, resume("山河人家", 1))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = c.get()
        a.findViewById<View>(R.id.modeVod).performClick()
        // Empty slots show the no-record label.
        assertEquals(listOf("山河人家", "长安小吏", "无记录", "无记录"), slots())
        a.findViewById<View>(R.id.fav_slot_0).performClick()
        val i = started()
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(true, i.getBooleanExtra(P.EXTRA_VOD, false))
        assertEquals("山河人家 · 第2集", i.getStringExtra(P.EXTRA_NAME))
        assertEquals("山河人家", i.getStringExtra(P.EXTRA_VOD_NAME))
        // The resume intent carries the record's own episode URLs, not a fresh lookup.
        assertEquals(listOf("http://e/1.m3u8", "http://e/2.m3u8"), i.getStringArrayExtra(P.EXTRA_EP_URLS)!!.toList())
        assertEquals(1, i.getIntExtra(P.EXTRA_EP_INDEX, -1))
        assertEquals(5000L, i.getLongExtra(P.EXTRA_START_POS, 0))
        // A long press removes the record and the remaining ones shift left.
        a.findViewById<View>(R.id.fav_slot_0).performLongClick()
        assertEquals(listOf("长安小吏", "无记录", "无记录", "无记录"), slots())
        VodResume.save(app, resume("雾城迷案", 0))
        // Pausing and resuming refreshes the slots, so a record saved meanwhile shows up first.
        c.pause().resume()
        assertEquals(listOf("雾城迷案", "长安小吏", "无记录", "无记录"), slots())
    }
}
