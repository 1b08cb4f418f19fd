/*
 * Gates the app on device authorization: onCreate shows the locally computed device code and wires
 * the buttons, then start runs the check on a background thread. It posts the result to the main
 * thread, which opens MainActivity on success or reveals the code, hint and buttons on failure.
 */
package com.brirolia.tv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 未授权设备封禁在此。展示本机设备码（本地算）+ 联网校验。 */
class AuthActivity : AppCompatActivity() {
    private lateinit var status: TextView
    private lateinit var code: TextView
    private lateinit var hint: TextView
    private lateinit var retry: TextView
    private lateinit var copy: TextView
    private lateinit var btns: View
    private val ui by lazy { Handler(Looper.getMainLooper()) }
    /**
     * A single worker thread runs the refresh and check calls in order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set from start until the result is posted, so retry presses in between are ignored.
     */
    private var checking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Orientation.apply(this)
        setContentView(R.layout.activity_auth)
        status = findViewById(R.id.authStatus)
        code = findViewById(R.id.authCode)
        hint = findViewById(R.id.authHint)
        retry = findViewById(R.id.btnRetry)
        copy = findViewById(R.id.btnCopy)
        btns = findViewById(R.id.authBtns)

        // The code is computed locally, so it is ready before any network result.
        code.text = AuthGate.deviceCode(this)
        retry.setOnClickListener { start() }
        copy.setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("device_code", code.text))
            Toast.makeText(this, "识别码已复制，粘贴发给管理员即可", Toast.LENGTH_SHORT).show()
        }
        // The focused button gets onGold text and unfocused ones gold, marking the selection
        // during remote navigation.
        for (b in listOf(retry, copy)) b.onFocusChangeListener = View.OnFocusChangeListener { v, f ->
            (v as TextView).setTextColor(if (f) Palette.onGold(this) else Palette.gold(this))
        }
        start()
    }

    private fun start() {
        if (checking) return
        checking = true
        status.text = "正在检查授权…"
        // These views stay hidden while checking and reappear only if the check fails.
        code.visibility = View.GONE; hint.visibility = View.GONE; btns.visibility = View.GONE
        io.execute {
            // The Boot refreshes come first, so check sees any list sources from
            // Boot.allowedOverride.
            Boot.refresh(this)
            Boot.refreshGroup(AuthGate.deviceCode(this))
            val ok = AuthGate.check(this)
            // Views are only touched on the main thread, hence the post through the main-looper
            // handler.
            ui.post {
                checking = false
                if (ok) {
                    startActivity(Intent(this, MainActivity::class.java)); finish()
                } else {
                    status.text = "此设备尚未授权"
                    code.visibility = View.VISIBLE; hint.visibility = View.VISIBLE; btns.visibility = View.VISIBLE
                    retry.requestFocus()
                }
            }
        }
    }

    override fun onDestroy() { super.onDestroy(); io.shutdownNow() }
}
