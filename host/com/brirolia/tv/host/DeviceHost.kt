/*
 * Runs the app as a TV under Robolectric and drives it with text commands. run() sets the native
 * library folder, starts the launcher activity, then passes each command line to exec() through
 * safely(), which calls settle() after a command succeeds. stack holds the activity controllers
 * that launch() and settle() move through their lifecycles. roots() builds from it the windows
 * that find(), key(), screen() and shot() use. main() installs a handler that ends the process, so
 * an app crash ends the run with exit code 2.
 */
package com.brirolia.tv.host

import android.app.Activity
import android.content.*
import android.graphics.*
import android.os.*
import android.view.*
import android.widget.*
import androidx.core.view.children
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** The app's host, a TV under Robolectric: starts the app as a launcher does, then runs the commands of
 *  args[0] or stdin (README, start.sh). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DeviceHost {
    /**
     * Thrown for a command that cannot be carried out; safely() prints its message after "? " and
     * moves on.
     */
    private class Nope(m: String) : Exception(m)
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Activity controllers in launch order; the last one is in the foreground, and an empty list
     * means the home screen.
     */
    private val stack = ArrayList<ActivityController<*>>()
    /**
     * Throws Nope instead of crashing once every activity has finished.
     */
    private val top: Activity get() = stack.lastOrNull()?.get() ?: throw Nope("no activity: home screen")
    /**
     * The toast that screen() printed last, so each toast is listed only once.
     */
    private var toast: Toast? = null
    /**
     * Peels off ContextWrapper layers until an Activity or a plain context is left, so a dialog
     * built on a wrapped activity context still matches top by identity.
     */
    private fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c
    /** Windows, topmost first: the top activity's shown dialogs, then the activity. */
    private fun roots() = ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context) === top }
        .reversed().map { it.window!!.decorView } + top.window.decorView

    @Test fun run() {
        // Set before any activity starts: STUB_KERNEL_DIR if present, else stubs/kernel under the
        // working directory.
        app.applicationInfo.nativeLibraryDir = File(System.getenv("STUB_KERNEL_DIR") ?: "stubs/kernel").absolutePath
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)   // a TV: keys, no touch mode
        // Reads from the file named by host.cmds (main() sets it from args[0]), else from stdin.
        // Lines are trimmed, and blank or #-prefixed lines are skipped. The sequence is lazy, so
        // each stdin command runs as soon as it is typed.
        val cmds = (System.getProperty("host.cmds")?.let { File(it).inputStream() } ?: System.`in`).bufferedReader()
            .lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.iterator()
        // The !! turns a missing launcher entry into an exception that safely() passes to the
        // uncaught handler.
        safely { launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) }   // the launcher
        if (!cmds.hasNext()) safely {   // no commands: the device check's answer, shown and saved
            // Polls for up to 20 s of real time until authStatus no longer shows the initial
            // checking text. If the view is missing, the result is null, which ends the wait at
            // once.
            pass(20.0) { (find("authStatus") as? TextView)?.text != "正在检查授权…" }
            screen(); shot("target/start.png")
        }
        for (c in cmds) { println("> $c"); safely { exec(c) } }
    }

    /**
     * Handles one command by its first word. click climbs from the found view to its first
     * clickable ancestor. key accepts a name with or without the KEYCODE_ prefix and rejects names
     * that look up to 0. type uses its second word as the view and the rest as the new text.
     */
    private fun exec(c: String) {
        // For "start PlayerActivity a=1 b", w is [start, PlayerActivity, a=1, b] and arg is
        // "PlayerActivity a=1 b".
        val w = c.split(Regex("\\s+"))
        val arg = c.substringAfter(' ', "").trim()
        when (w[0]) {
            "start" -> launch(Intent().setClassName(app, "com.brirolia.tv." + arg.substringBefore(' ')).apply {
                // a=1 gives extra a with value 1; a bare b gives extra b with an empty value.
                w.drop(2).forEach { putExtra(it.substringBefore('='), it.substringAfter('=', "")) }
            })
            "screen" -> screen()
            "shot" -> shot(arg.ifEmpty { "target/shot.png" })
            "click" -> generateSequence(on(arg)) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick()
            "long" -> touch(on(arg), true)
            "double" -> touch(on(arg), false)
            "key" -> key(KeyEvent.keyCodeFromString("KEYCODE_" + arg.removePrefix("KEYCODE_")).takeIf { it > 0 } ?: throw Nope("no key"))
            "type" -> (on(w.getOrElse(1) { "" }) as? TextView ?: throw Nope("no text")).text = arg.substringAfter(' ', "")
            "back" -> key(KeyEvent.KEYCODE_BACK)
            "wait" -> pass(arg.toDoubleOrNull() ?: throw Nope("wait <seconds>"))
            else -> throw Nope("unknown command")
        }
    }

    /** A fault on the main thread ends the app as on a device: the uncaught-exception handlers get it. */
    private fun safely(f: () -> Unit) = try { f(); settle() } catch (e: Nope) { println("? ${e.message}") } catch (e: Throwable) {
        // Anything other than Nope skips settle() and goes to the default handler, which under
        // main() exits with 2. If no handler is set, the ?. drops the error.
        Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), e)
    }

    /** Activity and window managers: launch what was started, drop what finished, resume the one below,
     *  focus the topmost window. */
    private fun settle() {
        // Each round runs due main-looper work, then makes at most one change: a launch, a finish,
        // or a focus update. It returns once focus is consistent. The limit of 100 rounds stops
        // activities that keep starting others.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val i = shadowOf(app).nextStartedActivity
            if (i != null) return@repeat launch(i)
            val f = stack.indexOfFirst { it.get().isFinishing }
            if (f >= 0) {
                val c = stack.removeAt(f)
                // After the removal, f equals the stack size only if the finished activity was on
                // top. In that case, as on a device, it pauses, the activity below restarts and
                // resumes, and then it stops. A finishing activity lower in the stack is only
                // destroyed.
                if (f == stack.size) { c.pause(); stack.lastOrNull()?.restart()?.resume(); c.stop() }
                c.destroy(); return@repeat
            }
            // Finds windows whose focus is wrong: only index 0, the topmost, should have it. With
            // an empty stack, roots() would throw, so it is not called.
            val rs = if (stack.isEmpty()) emptyList() else roots().withIndex().filter { (n, r) -> r.hasWindowFocus() != (n == 0) }
            // The only normal exit: nothing was launched, finished or wrongly focused in this
            // round.
            if (rs.isEmpty()) return
            // Tells each view root about its focus change, so hasWindowFocus() and the focus
            // callbacks follow the new top window.
            rs.forEach { (n, r) -> r.viewRootImpl.windowFocusChanged(n == 0) }
        }
    }

    private fun launch(i: Intent) {
        // An intent with no component, or one naming a class that cannot be loaded, is printed and
        // dropped.
        val cls = runCatching { Class.forName(i.component!!.className) }.getOrNull()
            ?: return println("(no activity here for $i)")
        val below = stack.lastOrNull()
        // The old top pauses before the new activity is created and stops after it is set up, the
        // same order as a device switch.
        below?.pause()
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(cls as Class<Activity>, i).setup()
        below?.stop()
    }

    /** Real time passes while the main looper runs (network threads and the player move on). */
    private fun pass(s: Double, done: () -> Boolean = { false }) {
        // For example, s = 1.5 puts the deadline 1,500,000,000 ns ahead.
        val end = System.nanoTime() + (s * 1e9).toLong()
        while (System.nanoTime() < end && !done()) {
            // Each step advances the looper clock 10 ms, sleeps 5 ms so background threads make
            // progress, then settles. done() is checked before each step.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS); Thread.sleep(5); settle()
        }
    }

    /** Into the window's input queue, as from a remote: focus moves, OK clicks, back goes back. */
    private fun key(code: Int) {
        // Down and up share one timestamp and go to the topmost window's view root, so focus
        // search and key listeners run as they would for a remote.
        val t = SystemClock.uptimeMillis()
        for (a in 0..1) roots()[0].viewRootImpl.dispatchInputEvent(KeyEvent(t, t, a, code, 0))   // ACTION_DOWN, ACTION_UP
    }

    /** A finger at the view's centre: held 1 s (a long press), or two taps 100 ms apart (a double tap). */
    private fun touch(v: View, long: Boolean) {
        val xy = IntArray(2).also { v.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        // Events go to the root view, so normal touch routing finds the target at the view's
        // centre. For a double tap, d = 0, 50, 100, 150 gives down, up, down, up.
        fun ev(d: Int, a: Int) = v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + d, a, xy[0] + v.width / 2f, xy[1] + v.height / 2f, 0))
        // One second of looper time passes between down and up, so a pending long-press callback
        // can fire.
        if (long) { ev(0, 0); shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); ev(1000, 1) }
        else for (d in 0..150 step 50) ev(d, d / 50 % 2)   // ACTION_DOWN = 0, ACTION_UP = 1
    }

    private fun name(v: View) = if (v.id == View.NO_ID) "" else runCatching {
        // check() rejects ids whose top byte is 0, such as those from View.generateViewId(). Those
        // ids, and any failed lookup, print as #id.
        check(v.id ushr 24 != 0); v.resources.getResourceEntryName(v.id) }.getOrDefault("#${v.id}")
    /**
     * Newlines are escaped so each view stays on one line; returns null when a view has neither
     * text nor a content description.
     */
    private fun text(v: View) = ((v as? TextView)?.text ?: v.contentDescription)?.toString()?.replace("\n", "\\n")
    /**
     * A hidden view hides its whole subtree.
     */
    private fun all(v: View): List<View> = if (!v.isShown) emptyList() else listOf(v) + (v as? ViewGroup)?.children?.flatMap { all(it) }.orEmpty()

    /** By id name, else by text, else by a part of a text; in the topmost window first. */
    private fun find(s: String) = roots().flatMap { all(it) }.let { vs ->
        vs.firstOrNull { name(it) == s } ?: vs.firstOrNull { text(it) == s } ?: vs.firstOrNull { text(it)?.contains(s) == true } }
    private fun on(s: String) = find(s) ?: throw Nope("no view: $s")

    private fun screen() {
        println("[${top.javaClass.simpleName}]")
        // Reversing roots() prints the activity first, then dialogs from bottom to top. Each tree
        // starts at the content view, or at the decor view when there is none.
        roots().reversed().forEachIndexed { n, r -> if (n > 0) println("[dialog]"); tree(r.findViewById(android.R.id.content) ?: r, 1) }
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("[toast] ${ShadowToast.getTextOfLatestToast()}") }
    }

    private fun tree(v: View, d: Int) {
        if (!v.isShown) return
        val t = text(v)
        // A view prints if it has a named id, text or focus. An unprinted view passes its depth
        // on, so indentation counts printed ancestors only.
        val show = name(v).isNotEmpty() || !t.isNullOrEmpty() || v.isFocused
        if (show) println("  ".repeat(d) + listOfNotNull(name(v).ifEmpty { null }, v.javaClass.simpleName, t?.let { "\"$it\"" },
            "focused".takeIf { v.isFocused }, "selected".takeIf { v.isSelected }, "alpha=${v.alpha}".takeIf { v.alpha < 1 }).joinToString(" "))
        (v as? ViewGroup)?.children?.forEach { tree(it, if (show) d + 1 else d) }
    }

    private fun shot(path: String) {
        // The bottom window comes first, so dialogs paint over the activity, and the bitmap takes
        // the activity's size.
        val rs = roots().reversed()
        val b = Bitmap.createBitmap(rs[0].width, rs[0].height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Each window is centred: a 600×300 dialog over a 1920×1080 activity is drawn from (660,
        // 390).
        for (r in rs) { c.save(); c.translate((b.width - r.width) / 2f, (b.height - r.height) / 2f); r.draw(c); c.restore() }
        // A relative path resolves against the working directory, and missing parent folders are
        // created.
        File(path).absoluteFile.apply { parentFile.mkdirs() }.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[shot] $path")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // JUnit passes no arguments to run(), so the command file is handed over through a
            // system property.
            args.firstOrNull()?.let { System.setProperty("host.cmds", it) }
            Thread.setDefaultUncaughtExceptionHandler { t, e ->   // the runtime's: the app's process ends
                println("FATAL EXCEPTION: ${t.name}"); e.printStackTrace(System.out); exitProcess(2) }
            val r = JUnitCore.runClasses(DeviceHost::class.java)
            r.failures.forEach { println(it.trace) }
            // Exits 0 on success and 1 on a test failure; code 2 comes from the handler above.
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
