package com.brirolia.tv

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Test helpers: run the main looper (and its fake clock) while the app's real network threads work. */
object Wait {
    fun until(ms: Long = 20_000, step: Long = 10, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            if (cond()) return true
            Thread.sleep(5)
        }
        return cond()
    }

    /** Where the installer would put the kernel: the stand-in in stubs/kernel. */
    fun kernelStub() {
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/kernel").absolutePath
    }
}
