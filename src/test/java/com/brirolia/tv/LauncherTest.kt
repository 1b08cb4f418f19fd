package com.brirolia.tv

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test fun launcherIntentStartsTheDeviceCheck() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AuthActivity::class.java.name, launch.component!!.className)
        val a = Robolectric.buildActivity(AuthActivity::class.java, Intent(launch)).setup().get()
        assertEquals("此设备尚未授权", a.findViewById<TextView>(R.id.authStatus).text.toString())
    }
}
