/*
 * Robolectric tests that drive MainActivity and the Boot, NodeLab, DirectProbe and ImgLoader
 * singletons, then check their screens, preferences and started intents. Tests share process-wide
 * state: Kernel, ImgLoader.preferProxy, Boot.adShown and the ads.json and boot.json files in the
 * control directory. tearDown resets all of these after each test. Each test builds activities
 * through main(), which first sets Boot.adShown. Background work runs on real threads, so
 * Wait.until pumps the main looper until a condition holds or wall time runs out.
 */
package com.brirolia.tv

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.security.MessageDigest
import java.util.Vector
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests write ads.json and boot.json here to change what Boot reads next; tearDown deletes
     * them.
     */
    private val ctl = System.getenv("STUB_CTL_DIR")
    /**
     * Japan is left out, so HK_03 (reported as Japan) must never be picked as the best exit.
     */
    private val good = setOf("Hong Kong", "Taiwan", "Macau")

    /**
     * Static flags are reset so the next test starts with the proxy off and the ad marked as
     * shown. Boot.refresh runs only when a boot.json was actually deleted, so Boot drops a
     * rewritten config such as the min_version 2 one.
     */
    @After fun tearDown() {
        Kernel.stop(); ImgLoader.preferProxy = false; Boot.adShown = true
        File(ctl, "ads.json").delete()
        if (File(ctl, "boot.json").delete()) Boot.refresh(app)
    }

    /**
     * With ad=false the flag says the ad was already shown, so no ad dialog competes with the
     * dialogs a test checks; with ad=true the activity may show it during setup().
     */
    private fun main(ad: Boolean = false): MainActivity {
        Boot.adShown = !ad
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    /**
     * A saved direct=true result makes autoTestDue false (see autoTestDueRules), so no background
     * exit test starts.
     */
    private fun direct() = DirectProbe.save(app, true)
    /**
     * Lowercase hex, two digits per byte, the form compared with Boot's md5 strings.
     */
    private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }
    private fun kids(g: ViewGroup) = (0 until g.childCount).map { g.getChildAt(it) }
    private fun TextView.s() = text.toString()

    // J12: no recent exit test -> testAllFast saves HK/TW/MO exits, the live list reloads with HK channels
    @Test fun backgroundExitTestShowsHkChannels() {
        // Points nativeLibraryDir at stubs/kernel, where Kernel looks for its binary.
        Wait.kernelStub()
        val a = main()
        fun status() = a.findViewById<TextView>(R.id.status).s()
        // Up to 60 s of wall time; the status text is the failure message.
        assertTrue(status(), Wait.until(60_000) { NodeLab.bestExit(app) != null && "港澳台走港台通道" in status() })
        // All four results are kept in order with their countries, including the one reported as
        // Japan.
        assertEquals(listOf("HK_01 香港 01" to "Hong Kong", "HK_03 香港 03" to "Japan", "TW_01 台湾 01" to "Taiwan", "MO_01 澳门 01" to "Macau"),
            NodeLab.lastResult(app).map { it.name to it.country })
        assertTrue(NodeLab.bestExit(app)!!.country in good)
        // Tapping the tab labelled 港澳台 reloads the channel list.
        kids(a.findViewById(R.id.tabs)).map { it as TextView }.first { it.s().startsWith("港澳台") }.performClick()
        val list = a.findViewById<RecyclerView>(R.id.channels)
        assertTrue(Wait.until(3_000) { kids(list).any { it.findViewById<TextView>(R.id.name).s().endsWith("　翡翠台") } })
    }

    // J13: gear -> rows in a ScrollPanel: auto-rotate, poster proxy, exit page, skin
    @Test fun settingsRows() {
        direct()
        // With an accelerometer present, the default orientation is full sensor.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true)
        val a = main()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, a.requestedOrientation)
        fun open(): Pair<AlertDialog, List<TextView>> {
            a.findViewById<View>(R.id.gear).performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // The dialog content is a ScrollPanel whose first child holds the rows in order: 0
            // skin, 1 auto-rotate, 2 poster proxy, 3 exit page.
            val box = (shadowOf(d).view as ScrollPanel).getChildAt(0) as LinearLayout
            return d to kids(box).map { it as TextView }
        }
        var (d, r) = open()
        assertTrue(d.isShowing)
        // Auto-rotate starts on; one click stores false under tv_state and locks the screen to
        // portrait.
        r[1].performClick()
        assertEquals(false, app.getSharedPreferences("tv_state", 0).all["auto_rotate"])
        assertEquals("自动旋转：关", r[1].s())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        r[2].performClick()
        assertTrue(ImgLoader.preferProxy)
        assertEquals("海报优先走图片代理：开", r[2].s())
        // The exit-page row closes the dialog and starts NodeActivity.
        r[3].performClick()
        assertFalse(d.isShowing)
        assertEquals(NodeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Reopening rebuilds the rows from the saved settings, so auto-rotate still reads off.
        r = open().second
        assertEquals("自动旋转：关", r[1].s())
        assertTrue(r[0].s(), r[0].s().startsWith("皮肤：夜间"))
        // The skin goes from night to day; it is stored in tv_prefs and applied through the
        // default night mode.
        r[0].performClick()
        assertEquals("day", app.getSharedPreferences("tv_prefs", 0).getString("skin", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    // J14: newer latest -> notes, Update/Later; Update downloads with progress, md5-checked, installs via FileProvider; min_version -> no dismiss
    @Test fun updateDialogDownloadsAndInstalls() {
        // Refreshing before main() lets the startup update check see the latest entry.
        direct(); Boot.refresh(app)
        val info = Boot.latest()!!
        val a = main()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("1.1 版：修复港澳台频道卡顿，新增点播续播", shadowOf(d).message.toString())
        assertEquals("以后再说", d.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        assertTrue(shadowOf(d).isCancelable)
        // Clicking Update replaces the dialog's content with a TextView that shows the progress.
        d.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("更新", text.toString()) }.performClick()
        val p = shadowOf(d).view as TextView
        assertTrue(p.s().startsWith("下载中…"))
        // The install intent starts only after the download completes and its md5 matches.
        assertTrue(Wait.until(30_000) { shadowOf(a).peekNextStartedActivity() != null })
        val i = shadowOf(a).nextStartedActivity
        assertEquals("下载中… 100%", p.s())
        assertFalse(d.isShowing)
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://com.brirolia.tv.fileprovider", "${i.data!!.scheme}://${i.data!!.authority}")
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(i.data!!.path!!.endsWith("/update.apk"))
        // The APK is written to the external files dir, or to filesDir when that dir is null.
        assertEquals(info.md5, md5(File(app.getExternalFilesDir(null) ?: app.filesDir, "update.apk").readBytes()))
        // Raising min_version from 0 to 2 makes the next update dialog mandatory.
        File(ctl, "boot.json").writeText(File("stubs/data/boot.json").readText().replace("\"min_version\": 0", "\"min_version\": 2"))
        Boot.refresh(app)
        main()
        val f = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertNotSame(d, f)
        assertFalse(shadowOf(f).isCancelable)
        // A missing or hidden Later button both pass.
        assertNotEquals(View.VISIBLE, f.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility ?: View.GONE)
        f.onBackPressed()
        assertTrue(f.isShowing)
    }

    // J15: cold-start ad full screen with countdown, closes after N s; once per process; skippable closes on OK
    @Test fun coldStartAdOncePerProcess() {
        direct()
        main(ad = true)
        // Ad dialogs are exactly Dialog, which excludes AlertDialog and other subclasses.
        fun ads() = ShadowDialog.getShownDialogs().filter { it.javaClass == Dialog::class.java }
        assertTrue(Wait.until(20_000) { ads().isNotEmpty() })
        val t0 = SystemClock.uptimeMillis()
        val d = ads()[0]
        assertTrue(d.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val box = d.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout
        val (img, cnt) = kids(box).let { it[0] as ImageView to it[1] as TextView }
        // The countdown starts at 3 s; the OK hint appears because the ad is skippable.
        assertEquals("3 秒 · OK 跳过", cnt.s())
        assertTrue(Wait.until(10_000) { img.drawable != null })
        assertTrue(Wait.until(10_000) { cnt.s().startsWith("1 秒") })
        assertTrue(d.isShowing)
        assertTrue(Wait.until(10_000) { !d.isShowing })
        // 3 s of the looper's fake uptime, give or take 100 ms.
        assertTrue(SystemClock.uptimeMillis() - t0 in 2900..3100)
        // Boot.adShown is still true from the first ad, so a second activity in the same process
        // shows none for 2 s.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(Wait.until(2_000) { ads().size > 1 })
        // Clearing the flag acts like a new process, so the ad shows again.
        main(ad = true)
        assertTrue(Wait.until(20_000) { ads().size > 1 })
        val s = ads()[1]
        // Skipping happens on key up, not on key down.
        s.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(s.isShowing)
        s.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertFalse(s.isShowing)
        // When not skippable there is no hint, OK and back are ignored, and the dialog closes only
        // when the countdown ends.
        File(ctl, "ads.json").writeText(File("stubs/data/ads.json").readText().replace("\"skippable\": true", "\"skippable\": false"))
        main(ad = true)
        assertTrue(Wait.until(20_000) { ads().size > 2 })
        val n = ads()[2]
        n.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        n.onBackPressed()
        assertTrue(n.isShowing)
        assertEquals("3 秒", (kids(n.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)[1] as TextView).s())
        assertTrue(Wait.until(10_000) { !n.isShowing })
    }

    // Boot.activeAd: switch off, date window, targets, seconds coerced to 2..30
    @Test fun activeAdRules() {
        // from and to are compared in epoch seconds, so an hour is 3600.
        val now = System.currentTimeMillis() / 1000
        val code = AuthGate.deviceCode(app)
        val img = "http://cfg-host.example/cfg/ad.png"
        // Writes a JSON with enabled and image plus the given overrides, then reads it back
        // through activeAd.
        fun ad(vararg kv: Pair<String, Any>): Boot.Ad? {
            val j = JSONObject().put("enabled", true).put("image", img)
            kv.forEach { j.put(it.first, it.second) }
            File(ctl, "ads.json").writeText(j.toString())
            return Boot.activeAd(code)
        }
        // Defaults: 5 s and skippable.
        assertEquals(Boot.Ad(img, 5, true), ad())
        assertNull(ad("enabled" to false))
        assertNull(ad("from" to now + 3600))
        assertNull(ad("to" to now - 3600))
        assertNotNull(ad("from" to now - 3600, "to" to now + 3600))
        assertNull(ad("targets" to JSONArray(listOf("0000-0000"))))
        // The targets list must include this device; the lowercased code still matches.
        assertNotNull(ad("targets" to JSONArray(listOf("0000-0000", code.lowercase()))))
        // Out-of-range seconds are clamped: 1 becomes 2 and 99 becomes 30.
        assertEquals(2, ad("seconds" to 1)!!.seconds)
        assertEquals(30, ad("seconds" to 99)!!.seconds)
    }

    // Boot.downloadApk: right md5 -> file; wrong md5 -> null and file deleted; HTTP error -> null
    @Test fun downloadApkChecksMd5() {
        Boot.refresh(app)
        val u = Boot.latest()!!
        val pct = Vector<Int>()
        // The progress callback may fire off the main thread, hence a synchronized Vector; the
        // last value must be 100.
        val f = Boot.downloadApk(app, u.url, u.md5) { pct += it }!!
        assertEquals(u.md5, md5(f.readBytes()))
        assertEquals(100, pct.last())
        assertNull(Boot.downloadApk(app, u.url, "0".repeat(32)) {})
        // A failed check deletes the same file the good download returned, so both downloads use
        // one path.
        assertFalse(f.exists())
        // The .zip URL returns an HTTP error, which yields null.
        assertNull(Boot.downloadApk(app, u.url.replace(".apk", ".zip"), "") {})
    }

    // NodeLab.autoTestDue: fresh direct=true -> no; no previous test -> yes; test within the hour -> no
    @Test fun autoTestDueRules() {
        // With fresh prefs no test has run yet, so one is due.
        assertTrue(NodeLab.autoTestDue(app))
        direct()
        assertFalse(NodeLab.autoTestDue(app))
        DirectProbe.save(app, false)
        val p = app.getSharedPreferences("tv_node_state", 0)
        // 50 minutes ago is within the hour, so not due; at 70 minutes it is due again.
        p.edit().putLong("time", System.currentTimeMillis() - 50 * 60_000).commit()
        assertFalse(NodeLab.autoTestDue(app))
        p.edit().putLong("time", System.currentTimeMillis() - 70 * 60_000).commit()
        assertTrue(NodeLab.autoTestDue(app))
    }
}
