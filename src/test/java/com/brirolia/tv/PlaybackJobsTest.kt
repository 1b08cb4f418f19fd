/*
 * Robolectric tests that drive PlayerActivity end to end: ranking and failing over live lines,
 * automatic proxy mode, and VOD resolution, resume and episode advance. Each test builds the
 * activity through start, which first ends any previous one. tearDown ends the last activity,
 * stops Kernel, waits up to 5 s for it to report down and clears ProxyHub. Readiness, the current
 * URI and the position are read from the PlayerView's player. The line panel is read by collecting
 * the text of every TextView in the window.
 */
package com.brirolia.tv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.brirolia.tv.PlayerActivity.Companion as P
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private var ctl: ActivityController<PlayerActivity>? = null

    @After fun tearDown() { end(); Kernel.stop(); Wait.until(5000) { !Kernel.isUp() }; ProxyHub.clear() }

    /**
     * Only an activity that is not yet destroyed is paused, stopped and destroyed; ctl is cleared
     * either way.
     */
    private fun end() { ctl?.run { if (!get().isDestroyed) pause().stop().destroy() }; ctl = null }
    private fun start(i: Intent): PlayerActivity { end(); ctl = Robolectric.buildActivity(PlayerActivity::class.java, i).setup(); return ctl!!.get() }
    private fun live(n: String, vararg u: String) = Intent(app, PlayerActivity::class.java).putExtra(P.EXTRA_NAME, n).putExtra(P.EXTRA_URLS, arrayOf(*u))
    private fun pl(a: Activity) = a.findViewById<PlayerView>(R.id.playerView).player
    private fun ready(a: Activity) = pl(a)?.playbackState == Player.STATE_READY
    private fun uri(a: Activity) = pl(a)?.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun overlay(a: Activity) = a.findViewById<TextView>(R.id.overlay).text.toString()
    private fun key(a: Activity, k: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
    /**
     * Collects leaf text only: a ViewGroup adds nothing itself, just its children's text.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    // J3: rank and play the fastest line, pick a line in the panel (remembered by URL), start on it, fail over to the next;
    // a stream that ends is reconnected
    @Test fun liveChannelRanksRemembersAndFailsOver() {
        // Three URLs that differ only in the host.
        val b = "http://live-b.example/live/cctv1/index.m3u8"; val a = b.replace("-b.", "-a."); val c = b.replace("-b.", "-c.")
        val x = start(live("CCTV-1", b, a, c))
        assertTrue(Wait.until(60_000) { ready(x) })
        // Line a plays although it is second in the intent, so the choice comes from ranking, not
        // from intent order.
        assertEquals(a, uri(x)); assertEquals("CCTV-1 · 直连", overlay(x))
        key(x, KeyEvent.KEYCODE_DPAD_CENTER)
        val rows = texts(x.window.decorView)
        assertTrue(rows.toString(), rows.any { Regex("1\\.  线路 2 · .*B/s  ✓ 正在播放").matches(it) })
        assertTrue(rows.toString(), rows.any { Regex("2\\.  线路 1 · \\d+KB/s").matches(it) } && "3.  线路 3" in rows)
        // Digit 3 picks panel row 3, line c, and its URL is saved under line::CCTV-1.
        key(x, KeyEvent.KEYCODE_3)
        assertEquals(c, app.getSharedPreferences("tv_state", 0).getString("line::CCTV-1", null))
        // The new intent lists c first and the remembered URL is c, so playback starts there; the
        // wait below expects a move to a.
        val y = start(live("CCTV-1", c, a, b))
        assertEquals(c, uri(y)); assertEquals("CCTV-1 · 线路 1/3 · 直连", overlay(y))
        assertTrue(Wait.until(30_000) { uri(y) == a && ready(y) })
        assertEquals("线路不通，换下一条", ShadowToast.getTextOfLatestToast())
        val z = start(live("回看", "http://vod-a.example/hls/201/2/index.m3u8"))
        // A duration over 100 s shows the VOD stream is loaded; seeking to 6 s before the end
        // makes the stream end soon.
        assertTrue(Wait.until(30_000) { ready(z) && pl(z)!!.duration > 100_000 })
        pl(z)!!.seekTo(pl(z)!!.duration - 6_000)
        // Polls every 50 ms so the reconnect toast is seen while it is still the latest one.
        assertTrue(Wait.until(40_000, 50) { ShadowToast.getTextOfLatestToast() == "流中断，自动重连" && ready(z) })
    }

    // J4: HK stream refused directly -> kernel pinned to the best exit, played through ProxyHub; reachable stream goes direct
    @Test fun autoModeUsesBestExitOrDirect() {
        Wait.kernelStub()
        assertTrue(NodeLab.testAllFast(app).isNotEmpty())
        // bestExit is taken only after testAllFast has returned at least one result.
        val best = NodeLab.bestExit(app)!!
        val x = start(live("Pearl", "http://hk-live.example/hk/pearl/index.m3u8").putExtra(P.EXTRA_MODE, P.MODE_AUTO))
        assertTrue(overlay(x), Wait.until(60_000) { ready(x) })
        // Overlay names the proxy exit chosen above.
        assertEquals("Pearl · 代理·${best.name}", overlay(x))
        val y = start(live("凤凰卫视中文台", "http://live-a.example/live/phoenix/index.m3u8").putExtra(P.EXTRA_MODE, P.MODE_AUTO))
        assertTrue(overlay(y), Wait.until(20_000) { ready(y) })
        // A reachable stream plays direct even in MODE_AUTO.
        assertEquals("凤凰卫视中文台 · 直连", overlay(y))
    }

    // J9: wrapper page resolved and played from the saved point, seek +15 s, progress saved on pause, next episode at the end
    // (from its start), record removed after the last
    @Test fun vodResolvesSavesAndAdvances() {
        val ep2 = "http://vod-a.example/hls/201/2/index.m3u8"
        // Episode 1 holds a wrapper page plus a direct alternative; episode 2 is a single stream.
        val eps = arrayOf("http://vod-a.example/play/201-1.html" + P.EP_ALT_SEP + "http://vod-cdn.example/hls/201/1/index.m3u8", ep2)
        val x = start(Intent(app, PlayerActivity::class.java).putExtra(P.EXTRA_VOD, true).putExtra(P.EXTRA_NAME, "山河人家 · 第1集")
            .putExtra(P.EXTRA_VOD_NAME, "山河人家").putExtra(P.EXTRA_VOD_SITE, "a").putExtra(P.EXTRA_EP_NAMES, arrayOf("第1集", "第2集")).putExtra(P.EXTRA_EP_URLS, eps).putExtra(P.EXTRA_START_POS, 40_000L))
        // Playback starts at the saved position of 40 s.
        assertTrue(Wait.until(60_000) { ready(x) && pl(x)!!.currentPosition >= 40_000 })
        // The wrapper page is resolved to its stream, and the overlay shows source 1 of 2, the two
        // alternatives in that entry.
        assertEquals("http://vod-a.example/hls/201/1/index.m3u8", uri(x)); assertEquals("山河人家 · 第1集 · 源1/2", overlay(x))
        // DPAD_RIGHT seeks forward, so the position passes 40 + 15 = 55 s.
        key(x, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(Wait.until(30_000) { ready(x) && pl(x)!!.currentPosition >= 55_000 })
        // Pausing saves progress; slot 0 holds the record for this title.
        ctl!!.pause()
        val e = VodResume.load(app)[0]!!
        assertEquals(listOf("山河人家", "a", 0, eps.toList()), listOf(e.name, e.site, e.idx, e.epUrls))
        assertTrue(e.posMs >= 55_000)
        ctl!!.resume()
        // Pass 0 ends episode 1 and expects episode 2 to load; pass 1 ends the last episode and
        // expects the record to be removed.
        for (u in eps.indices) {
            assertTrue(Wait.until(30_000) { ready(x) && pl(x)!!.duration > 100_000 })
            // The next episode starts from its beginning, not from the earlier saved position.
            if (u == 1) assertTrue(pl(x)!!.currentPosition < 30_000)
            pl(x)!!.seekTo(pl(x)!!.duration - 6_000)
            assertTrue(Wait.until(40_000, 50) { if (u == 0) uri(x) == ep2 else VodResume.load(app)[0] == null })
        }
        assertEquals("全剧播完", ShadowToast.getTextOfLatestToast())
    }
}
