/*
 * Robolectric tests for the app's start-up path: the launcher's authorization screen, AuthGate's
 * handling of fetched code lists, the crash handler TvApp installs, and the saved day/night skin.
 * Tests steer the environment through files in directories named by the STUB_CTL_DIR and
 * STUB_CRASH_DIR environment variables. Writing boot.json and calling Boot.refresh changes which
 * list URLs are used, and new files in the crash directory are read as the received POST bodies.
 * The crash and skin tests call TvApp.onCreate again by hand, so they save and restore the default
 * uncaught-exception handler around that call.
 */
package com.brirolia.tv

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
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

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Control file; authGateRejectsMalformedAndExpired writes an allowed_urls array into it before
     * each Boot.refresh.
     */
    private val ctl = File(System.getenv("STUB_CTL_DIR"), "boot.json")

    /**
     * Boot.refresh runs only when a file was actually deleted, so tests that never wrote boot.json
     * skip it.
     */
    @After fun tearDown() { if (ctl.delete()) Boot.refresh(app) }

    // J1 + issue 2 item 6: launcher intent -> AuthActivity asks the stand-ins, ends refused; Retry, Copy
    @Test fun deviceCheckRefusesAndShowsCode() {
        // Uses the intent the package manager resolves for launching, so the test starts the same
        // component a launcher would.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AuthActivity::class.java.name, launch.component!!.className)
        val a = Robolectric.buildActivity(AuthActivity::class.java, Intent(launch)).setup().get()
        fun v(id: Int) = a.findViewById<TextView>(id)
        // Waits up to 30 s for the refused status; the same check is reused after Retry, because
        // Retry runs the whole check again.
        fun refused() = assertTrue(Wait.until(30_000) { v(R.id.authStatus).text.toString() == "此设备尚未授权" })
        refused()
        val code = v(R.id.authCode).text.toString()
        // The device code is two groups of four upper-case hex digits joined by a dash, e.g.
        // 0A1F-B2C3.
        assertTrue(code, code.matches(Regex("[0-9A-F]{4}-[0-9A-F]{4}")))
        assertTrue(v(R.id.authHint).text.isNotBlank())
        for (id in listOf(R.id.authCode, R.id.authHint, R.id.btnRetry, R.id.btnCopy)) assertTrue(v(id).isShown)
        // A refused device stays on this screen: no activity was started.
        assertNull(org.robolectric.Shadows.shadowOf(a).nextStartedActivity)
        v(R.id.btnCopy).performClick()
        val cm = a.getSystemService(ClipboardManager::class.java)
        // Copy puts exactly the displayed code into the first item of the primary clip.
        assertEquals(code, cm.primaryClip!!.getItemAt(0).text.toString())
        v(R.id.btnRetry).performClick()
        // Right after Retry, before the new check finishes, the status shows the checking text and
        // the code is hidden.
        assertEquals("正在检查授权…", v(R.id.authStatus).text.toString())
        assertEquals(View.GONE, v(R.id.authCode).visibility)
        refused()
    }

    // AuthGate: a malformed list is rejected (nothing stored, next list tried); an expired entry refuses
    @Test fun authGateRejectsMalformedAndExpired() {
        val code = AuthGate.deviceCode(app)
        // /bad has one well-formed line and one malformed line; /old holds this device's own code
        // with an expiry date in the past.
        val lists = mapOf("/bad" to "7K2M-Q9XD | ok | -\nnot a code | x | -", "/old" to "$code | trial | 2020-01-31")
        val hits = Vector<String>()
        // Port 0 lets the system pick a free port, which allow() reads back from s.address.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { x ->
            val b = Base64.getEncoder().encode(lists.getValue(x.requestURI.path).toByteArray())
            // Every request path is recorded in arrival order; Vector is synchronized, which
            // matters because the server thread appends while the test thread reads.
            hits += x.requestURI.path; x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        s.start()
        val auth = app.getSharedPreferences("tv_auth", 0)
        fun allow(vararg p: String) {
            // Builds full URLs from the bound port, then calls Boot.refresh so the new list is in
            // use for the next check.
            ctl.writeText(JSONObject().put("allowed_urls", JSONArray(p.map { "http://127.0.0.1:${s.address.port}$it" })).toString())
            Boot.refresh(app)
        }
        try {
            allow("/bad")
            assertFalse(AuthGate.check(app))
            // Exactly one fetch: the malformed list is fetched once and not again.
            assertEquals(listOf("/bad"), hits.toList())
            // A rejected list leaves no ok key at all.
            assertFalse(auth.contains("ok"))
            allow("/bad", "/old")
            assertFalse(AuthGate.check(app))
            // The second check fetches /bad again, then moves on to /old, giving three hits in
            // that order.
            assertEquals(listOf("/bad", "/bad", "/old"), hits.toList())
            // The expired entry stores ok as false, unlike the rejected list, which stored
            // nothing.
            assertEquals(false, auth.all["ok"])
        } finally { s.stop(0) }
    }

    // J16: uncaught exception -> crash-*.txt file + one POST with the stack; the previous handler still runs
    @Test fun crashIsSavedAndPosted() {
        // Resets CrashReport's private static reported flag by reflection (null receiver for a
        // static field), so this test gets its own single report.
        CrashReport::class.java.getDeclaredField("reported").apply { isAccessible = true }.setBoolean(null, false)
        val posts = File(System.getenv("STUB_CRASH_DIR"))
        // Snapshot of the existing names, so only files added by this test are counted below.
        val before = posts.list()!!.toSet()
        val keep = Thread.getDefaultUncaughtExceptionHandler()
        val prev = Vector<Throwable>()
        val e = RuntimeException("boom")
        try {
            // Installed before onCreate so that TvApp's handler finds it as the previous handler,
            // which must still receive the exception.
            Thread.setDefaultUncaughtExceptionHandler { _, t -> prev += t }
            (app as TvApp).onCreate()
            // Calls the installed handler directly on the test thread instead of throwing, so the
            // test keeps running.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e)
        } finally { Thread.setDefaultUncaughtExceptionHandler(keep) }
        assertEquals(listOf(e), prev.toList())
        // The crash file goes to the external files directory, or to filesDir when that is null.
        val dir = app.getExternalFilesDir(null) ?: app.filesDir
        assertTrue(dir.listFiles()!!.any { it.name.matches(Regex("crash-\\d+\\.txt")) && "RuntimeException: boom" in it.readText() })
        val fresh = posts.listFiles()!!.filter { it.name !in before }
        assertEquals(1, fresh.size)
        // The POST body is form-encoded; decoding it lets the assertions match the plain stack
        // text.
        val body = URLDecoder.decode(fresh[0].readText(), "UTF-8")
        // The body starts with the dev and ver fields; the stack must contain this test's method
        // name, showing that the real trace is sent.
        assertTrue(body, body.startsWith("dev=${AuthGate.deviceCode(app)}&ver=1.0&"))
        assertTrue(body, "java.lang.RuntimeException: boom" in body && "crashIsSavedAndPosted" in body)
    }

    // J17: night by default; with "day" saved, TvApp's cold start sets MODE_NIGHT_NO
    @Test fun savedSkinAppliedAtColdStart() {
        // Night mode is the default before any skin is saved.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // commit() writes synchronously, so the onCreate call below already sees skin set to day.
        app.getSharedPreferences("tv_prefs", 0).edit().putString("skin", "day").commit()
        val keep = Thread.getDefaultUncaughtExceptionHandler()
        (app as TvApp).onCreate()
        // onCreate installs its own crash handler, so the earlier one is put back.
        Thread.setDefaultUncaughtExceptionHandler(keep)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
