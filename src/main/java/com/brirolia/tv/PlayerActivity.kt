/*
 * Plays either a live channel with several alternative stream lines or an on-demand series of
 * episodes, using one ExoPlayer, with the mode chosen by an intent extra in onCreate. On the live
 * path, play() can rank every line by measured speed off the main thread, then probe direct
 * reachability and route through ProxyHub when the direct route fails. On the on-demand path,
 * playVod() resolves the chosen alternate source of an episode on the IO dispatcher. Both paths
 * end in startLine(), which builds the player once and afterwards only swaps media items. The
 * player's error listener and a four-second watchdog loop back into play()/playVod() to retry,
 * change line or move to the next episode. Touch interception, key dispatch and a rebuildable line
 * panel let touch and remote users pick lines by number, seek, pause and toggle fullscreen, and
 * chosen lines and sources are remembered in the "tv_state" preferences.
 */
package com.brirolia.tv

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opts in to media3 APIs marked unstable, such as the renderers factory and the data source setup
 * used in startLine.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var overlay: TextView
    private lateinit var btnFull: TextView
    /**
     * Created lazily on the first showLinePanel() and reused afterwards; it stays null until then,
     * so every visibility check tests for null first.
     */
    private var linePanel: LinearLayout? = null
    private var player: ExoPlayer? = null
    /**
     * Runs all coroutines on the main thread. SupervisorJob keeps one failed child from cancelling
     * the others. The scope is cancelled in onDestroy, and every launch also checks
     * isFinishing/isDestroyed after returning from IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Caches the directOk() result per URL, so returning to a line already probed skips the
     * network check. It is never cleared while the activity lives.
     */
    private val directMemo = HashMap<String, Boolean>()

    /**
     * In live mode urls holds the channel's lines, and name is the key suffix for the remembered
     * line. In on-demand mode onCreate overwrites urls with the raw episode entries. proxy is only
     * ever tested for null.
     */
    private var name = ""; var urls: List<String> = emptyList(); private var proxy: String? = null
    private var fullscreen = false
    /**
     * Holds the current line index in live mode and the current episode index in on-demand mode.
     */
    private var index = 0
    /**
     * Becomes true once speed ranking has started, a remembered line was found, or on-demand mode
     * is active; play() ranks only while it is false.
     */
    private var ranked = false
    /**
     * URL returned by resolveVod for the current episode; startLine prefers it in on-demand mode
     * and falls back to urls[i] when it is null.
     */
    private var resolved: String? = null
    private var liveSeekHinted = false

    // 播放源：点播 vs 直播 走两套，互不干扰
    private var vodMode = false
    private var vodName = ""
    private var vodSite = ""
    private var vodRemarks = ""
    private var epNames: List<String> = emptyList()
    private var epUrls: List<String> = emptyList()
    /**
     * Resume position in ms from the intent. It is applied at most once, on the first READY, and
     * then zeroed, so later episodes start from the beginning.
     */
    private var startPos = 0L
    private var seekedOnce = false
    /**
     * Starting at 7 means the first READY tick past 10 s of playback raises it to 8 and saves at
     * once. After that it saves every 8 ticks, about every 32 s at the 4 s watchdog interval.
     */
    private var resumeTick = 7
    /**
     * Kept so that rapid seek presses cancel the previous toast instead of queueing them.
     */
    private var seekToast: android.widget.Toast? = null
    private var modeIdx = 0   // 画面比例循环档位
    /**
     * Pairs each resize mode with its on-screen label; cycleRatio steps through them in this
     * order.
     */
    private val modes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT to "适应",
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "填满裁边",
        AspectRatioFrameLayout.RESIZE_MODE_FILL to "拉伸铺满"
    )
    private var order: List<Int> = emptyList()           // 按速度排好的直播线路
    /**
     * Line indices that the ranking found reachable directly; play() routes these straight to
     * direct playback without another probe.
     */
    private var aliveDirect: Set<Int> = emptySet()
    private var lineMs: Map<Int, Int> = emptyMap()      // 每条线路实测下载 KB/s
    /**
     * Posted 12 s after the panel opens and removed whenever the panel hides or is rebuilt, so the
     * panel closes after 12 s of no selection.
     */
    private val hideLinePanelR = Runnable { hideLinePanel() }
    // —— 多播放源：每集 → 该集所有可用源（只留 http 开头的地址）——
    private var vodAlts: List<List<String>> = emptyList()
    /**
     * Index into the current episode's alternates. It is loaded from the "vodline::<site>" key, so
     * the same source number carries over to every episode and title of that site.
     */
    private var vodPick = 0

    companion object {
        const val EXTRA_VOD = "vod"
        const val EXTRA_VOD_NAME = "vod_name"
        const val EXTRA_VOD_SITE = "vod_site"
        const val EXTRA_VOD_REMARKS = "vod_remarks"
        const val EXTRA_EP_NAMES = "ep_names"
        const val EXTRA_EP_URLS = "ep_urls"
        const val EXTRA_EP_INDEX = "ep_index"
        const val EXTRA_START_POS = "start_pos"
        const val EXTRA_NAME = "name"
        const val EXTRA_URLS = "urls"
        const val EXTRA_PROXY = "proxy"
        const val EXTRA_MODE = "mode"
        const val MODE_AUTO = "auto"          // 自动测速 + 本地代理接管
        const val EP_ALT_SEP = "\u241F"  // 源合集分隔符
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // 全屏持常亮，防黑屏静置时系统锁屏
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        applySystemUi(true)  // 先隐藏顶栏状态栏，进来就是沉浸全屏
        playerView = findViewById(R.id.playerView)
        overlay = findViewById(R.id.overlay)
        btnFull = findViewById(R.id.btnFull)
        toolsRow = findViewById(R.id.tools)
        // 左上角状态条跟随控制栏：控制栏出现→显示，收起→隐藏，避免和播放控制混在一起
        playerView.postDelayed(cornerSync, 50L)
        name = intent.getStringExtra(EXTRA_NAME) ?: ""
        urls = intent.getStringArrayExtra(EXTRA_URLS)?.toList() ?: emptyList()
        proxy = intent.getStringExtra(EXTRA_PROXY)
        auto = intent.getStringExtra(EXTRA_MODE) == MODE_AUTO
        vodMode = intent.getBooleanExtra(EXTRA_VOD, false)
        if (vodMode) {
            // 点播：走自己的选源/断点，不做直播测速和线路记忆
            vodName = intent.getStringExtra(EXTRA_VOD_NAME) ?: name
            vodSite = intent.getStringExtra(EXTRA_VOD_SITE) ?: ""
            vodRemarks = intent.getStringExtra(EXTRA_VOD_REMARKS) ?: ""
            epNames = intent.getStringArrayExtra(EXTRA_EP_NAMES)?.toList() ?: emptyList()
            epUrls = intent.getStringArrayExtra(EXTRA_EP_URLS)?.toList() ?: emptyList()
            index = intent.getIntExtra(EXTRA_EP_INDEX, 0)
            startPos = intent.getLongExtra(EXTRA_START_POS, 0L)
            // 每集按分隔符拆成多源合集，拆不出 http 地址就整条当一个源
            vodAlts = epUrls.map { raw ->
                raw.split(EP_ALT_SEP).filter { it.startsWith("http") }.ifEmpty { listOf(raw) }
            }
            // 记住的源号可能是旧版按字符串存的，读不成 int 就按字符串解析
            vodPick = try {
                // Both branches read the same per-site key, so a pick stored by pickByPos as an
                // int is read back directly.
                getSharedPreferences("tv_state", MODE_PRIVATE).getInt("vodline::$vodSite", 0)
            } catch (e: ClassCastException) {
                getSharedPreferences("tv_state", MODE_PRIVATE).getString("vodline::$vodSite", "0")?.toIntOrNull() ?: 0
            }
            // Pointing urls at the episodes lets the empty check and the panel guard work in both
            // modes. Setting ranked skips live speed ranking, and turning auto off lets the proxy
            // block below apply when a proxy was passed.
            urls = epUrls
            ranked = true
            auto = false
        }
        // 指定了代理且非自动模式：把流域名交给本地代理
        if (proxy != null && !auto) {
            // Hands the hosts of every line to ProxyHub at Kernel.MIXED_PORT before any playback
            // starts. Auto mode skips this because route() makes the choice per line.
            ProxyHub.useFor(ProxyHub.hostsOf(urls), Kernel.MIXED_PORT)
        }
        setupOsdPanel()
        // setupOsdPanel has just bound these views, so they can be hidden here, before the first
        // frame.
        centerPanel?.visibility = View.GONE; vodBarRow?.visibility = View.GONE
        overlay.text = name
        // 断流自愈看门狗
        watchdog.postDelayed(tick, 4000L)
        btnFull.setOnClickListener { toggleFullscreen() }
        Orientation.apply(this)
        // 关掉控制栏自动弹出：单击屏幕改为弹线路面板，控制栏 12 秒无操作自动收
        playerView.controllerAutoShow = false
        playerView.controllerShowTimeoutMs = 12000
        // Replaces the click listener that setupOsdPanel installed: a tap now hides the controller
        // and opens the line panel.
        playerView.setOnClickListener {
            playerView.hideController()
            showLinePanel()
        }
        // Returns before any playback. The watchdog keeps ticking but does nothing while player is
        // null.
        if (urls.isEmpty()) { overlay.text = "$name · 没有可用线路"; return }
        if (!vodMode) {
            // 记住的线路优先，免得每次从 0 慢慢数
            val rem = getSharedPreferences("tv_state", MODE_PRIVATE).getString("line::$name", null)
            val n = if (rem != null) urls.indexOf(rem) else -1
            // A remembered line skips speed ranking entirely, so order stays empty and nextIdx()
            // falls back to index + 1.
            if (n >= 0) { index = n; ranked = true }
        }
        // In on-demand mode this goes to playVod(index) with the loaded vodPick.
        play(index)
    }

    // —— 播放中 OSD：快进/快退 15 秒、暂停/继续、进度条，单击屏幕呼出线路面板 ——
    private fun setupOsdPanel() {
        centerPanel = findViewById(R.id.centerPanel)
        vodBarRow = findViewById(R.id.vodBar)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        seekBar = findViewById(R.id.seek)
        tvCur = findViewById(R.id.tvCur)
        tvDur = findViewById(R.id.tvDur)
        val btnBack = findViewById<View>(R.id.btnBack15)
        val btnFwd = findViewById<View>(R.id.btnFwd15)
        // 隐藏左上状态条和工具行
        overlay.visibility = View.GONE
        toolsRow?.visibility = View.GONE
        btnPlayPause?.setOnClickListener { togglePause() }
        // 快退/快进按钮：点播按 15 秒跳，直播走 liveSeek
        btnBack.setOnClickListener { if (vodMode) seekBy(-15_000) else liveSeek(-15) }
        btnFwd.setOnClickListener { if (vodMode) seekBy(15_000) else liveSeek(15) }
        // 单击屏幕：面板开着就收起，收着就弹出
        playerView.setOnClickListener {
            if (linePanel != null && linePanel!!.visibility == View.VISIBLE) { hideLinePanel(); playerView.hideController(); return@setOnClickListener }
            playerView.showController()
            showLinePanel()
        }
        // 进度条拖动
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, prog: Int, fromUser: Boolean) {
                if (fromUser) {
                    val d = player?.duration ?: 0L
                    // The bar spans 0–1000 thousandths of the duration, so progress 250 on a
                    // 600000 ms item seeks to 150000 ms. Nothing happens while the duration is
                    // still unknown.
                    if (d > 0) player?.seekTo(prog * d / 1000)
                }
            }
            // While scrubbing is set, progressR stops writing the bar, so the user's drag position
            // is not overwritten.
            override fun onStartTrackingTouch(sb: SeekBar) { scrubbing = true; osdHandler.removeCallbacks(hidePanelR) }
            override fun onStopTrackingTouch(sb: SeekBar) { scrubbing = false; showPanel() }
        })
        // progressR reposts itself every 800 ms until onDestroy clears osdHandler.
        osdHandler.postDelayed(progressR, 800L)
    }

    private fun fmtMs(ms: Long): String {
        // Negative positions are clamped to 0 and fractions of a second are dropped.
        val s = (ms / 1000).coerceAtLeast(0)
        // Examples: 3725000 ms gives "1:02:05", 125000 ms gives "2:05", and -5 ms gives "0:00".
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    private fun alignPanelToVideo() {
        val panel = centerPanel ?: return
        // Only clears any translation; onConfigurationChanged calls it after relayout.
        panel.translationX = 0f; panel.translationY = 0f
    }
    // 触点是否落在 v 的屏幕区域内（四周放宽 pad）
    private fun isInside(x: Float, y: Float, v: View, pad: Int = 0): Boolean {
        // Hidden views never match. Coordinates are screen-absolute, matching the rawX/rawY that
        // dispatchTouchEvent passes in.
        if (!v.isShown) return false
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        return x >= loc[0] - pad && x <= loc[0] + v.width + pad && y >= loc[1] - pad && y <= loc[1] + v.height + pad
    }

    // 在最上层截获按下事件：进度条/面板/工具行照常交给子 View，其余按状态弹出或收起面板
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val pop = linePanel
        // Only ACTION_DOWN is examined; move and up events always pass through. The isInitialized
        // check guards touches that arrive before onCreate binds playerView.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ::playerView.isInitialized) {
            val panelShown = pop != null && pop.visibility == View.VISIBLE
            val x = ev.rawX; val y = ev.rawY
            // 进度条显示时，点在它附近照常交给控制栏拖动
            val progObj = try { playerView.findViewById<View?>(androidx.media3.ui.R.id.exo_progress) } catch (e: Exception) { null }
            // A 24 dp margin around the bar keeps touches near it dragging rather than toggling
            // the panel.
            if (progObj != null && progObj.isShown && isInside(x, y, progObj, 24.dp())) return super.dispatchTouchEvent(ev)
            // 点播：进度条藏着时，点底部热区呼出控制栏
            if (vodMode && progObj != null && !progObj.isShown) {
                val loc = IntArray(2); playerView.getLocationOnScreen(loc)
                // The hot zone is the bottom 24% of the player, but never less than 72 dp. For
                // example, a 1080 px tall player gives 259 px; at density 2 a 200 px tall player
                // gives 48 px, raised to 144 px.
                val hot = (playerView.height * 0.24f).toInt().coerceAtLeast(72.dp())
                // Returning true consumes the down event, so the tap does not also reach
                // playerView's click listener.
                if (x >= loc[0] && x <= loc[0] + playerView.width && y >= loc[1] + playerView.height - hot && y <= loc[1] + playerView.height) { playerView.showController(); return true }
            }
            if (panelShown && pop != null && isInside(x, y, pop)) return super.dispatchTouchEvent(ev) // 面板内按钮
            // The tool row is only checked in fullscreen; outside fullscreen it is not exempted.
            if (fullscreen) {
                val tr = toolsRow
                if (tr != null && tr.isShown && isInside(x, y, tr)) return super.dispatchTouchEvent(ev) // 工具行
            }
            // 全屏：点其它地方就切换面板
            if (fullscreen) {
                // In fullscreen, any touch outside the exempt areas toggles the panel and is
                // consumed.
                if (panelShown) { hideLinePanel(); playerView.hideController() } else { playerView.hideController(); showLinePanel() }
                return true
            }
            // 非全屏：面板开着就收起，否则照常分发
            if (panelShown) { hideLinePanel(); playerView.hideController(); return true }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * showLinePanel sets the timeout to 0 in on-demand mode to keep the controller up. This
     * restores the 12 s timeout before showing it again, so it hides on its own.
     */
    private fun showPanel() { if (::playerView.isInitialized) { if (playerView.controllerShowTimeoutMs == 0) playerView.controllerShowTimeoutMs = 12000; playerView.showController() } }
    private fun hidePanel() { if (::playerView.isInitialized) playerView.hideController() }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        hidePanel()   // 旋转时先收控制栏
        applySystemUi(true)
        // 重布局完成后复位中央面板，并延时再补一次沉浸
        if (::playerView.isInitialized) {
            // Posted so the reset runs after the new configuration has been laid out.
            playerView.post { alignPanelToVideo() }
            playerView.postDelayed({ applySystemUi(true) }, 400)
        }
    }

    // 直播：可跳的流按秒相对跳，不可跳的提示不支持
    private fun liveSeek(deltaSec: Int) {
        val p = player ?: return
        // Any exception from the query counts as not seekable.
        val seekable = try { p.isCurrentMediaItemSeekable } catch (e: Exception) { false }
        if (!seekable) { android.widget.Toast.makeText(this, "该台是实时直播，暂不支持快进/快退", android.widget.Toast.LENGTH_SHORT).show(); return }
        // The long multiplication avoids Int overflow. The result is clamped at 0; for example,
        // position 5000 ms with delta -15 s gives -10000, which becomes 0.
        p.seekTo((p.currentPosition + deltaSec * 1000L).coerceAtLeast(0))
        showPanel()
    }

    // 暂停/继续：播放时收控制栏，暂停时显示控制栏
    private fun togglePause() {
        val p = player ?: return
        // Toggles the flag rather than calling pause/play, so updatePPIcon and the watchdog see
        // the same state.
        p.playWhenReady = !p.playWhenReady
        if (::playerView.isInitialized) { if (p.playWhenReady) playerView.hideController() else playerView.showController() }
        updatePPIcon()
    }
    private fun updatePPIcon() {
        btnPlayPause?.setImageResource(if (player?.playWhenReady == true) R.drawable.ic_osd_pause else R.drawable.ic_osd_play)
    }

    // —— 手动全屏切换：改屏幕方向和按钮文字 ——
    private fun toggleFullscreen() {
        // The flag also changes touch handling in dispatchTouchEvent and makes BACK leave
        // fullscreen in dispatchKeyEvent.
        fullscreen = !fullscreen
        // 有加速度传感器才改方向：全屏锁传感器横屏，退出全屏按 Orientation 的规则恢复
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            // Without an accelerometer the orientation is left as it is; only the flag and the
            // button text change.
            requestedOrientation = if (fullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else Orientation.resolve(this)
        }
        btnFull.text = if (fullscreen) "退出全屏" else "全屏"
    }

    // —— 画面比例循环 ——
    private fun cycleRatio() {
        // Wraps by modulo: with three modes, index 2 steps back to 0.
        modeIdx = (modeIdx + 1) % modes.size
        playerView.resizeMode = modes[modeIdx].first
        android.widget.Toast.makeText(this, "画面：${modes[modeIdx].second}", android.widget.Toast.LENGTH_SHORT).show()
    }

    // 沉浸模式：隐藏状态栏和导航栏，从边缘滑动时临时呼出
    private fun applySystemUi(immersive: Boolean) {
        // Letting the decor skip system window insets lets content draw under the hidden bars;
        // passing false for immersive restores normal fitting.
        WindowCompat.setDecorFitsSystemWindows(window, !immersive)
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        if (immersive) {
            // With this behaviour an edge swipe shows the bars only briefly, and they hide again
            // by themselves.
            ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            ctrl.show(WindowInsetsCompat.Type.systemBars())
        }
        // 再用旧的 systemUiVisibility 标志兜底
        if (immersive) {
            // The deprecated flags are set as well as the insets controller, so both mechanisms
            // request the same immersive state.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    // —— 播放源（点播）—— 探源在IO线程，绝不卡主线程 ——
    // 第 i 集按 pick 选中的那条源（合集里取，越界回落首条）
    fun epAlt(i: Int, pick: Int): String {
        // An episode with no alternate list falls back to its raw entry or "". An out-of-range
        // pick returns the first alternate; for example, alts ["a","b"] with pick 5 gives "a".
        val alts = vodAlts.getOrNull(i) ?: return epUrls.getOrElse(i) { "" }
        return alts.getOrElse(pick) { alts.firstOrNull() ?: "" }
    }

    // 点播播某集：在 IO 线程取出并解析该集所选的源再开播
    private fun playVod(i: Int, pick: Int = vodPick) {
        // Out-of-range episodes are ignored silently; the watchdog only calls this for the next
        // episode when one exists.
        if (i < 0 || i >= epUrls.size) return
        index = i
        vodPick = pick
        // Cleared per episode, but startPos was zeroed after its first use, so only the episode
        // first opened actually seeks.
        seekedOnce = false
        overlay.text = "$name · 解析线路中"
        scope.launch {
            val r = withContext(Dispatchers.IO) { resolveVod(i, pick) }
            // The activity may have closed while resolving on IO; the result is then dropped.
            if (isFinishing || isDestroyed) return@launch
            resolved = r
            val n = vodAlts.getOrNull(i)?.size ?: 1
            // The label shows the source number when there are alternates; for example, pick 1 of
            // 3 shows "源2/3".
            startLine(i, if (n > 1) "源${pick + 1}/$n" else "点播")
        }
    }

    // 点播断点：播过 10 秒才记
    private fun saveResume() {
        if (!vodMode) return
        val p = player ?: return
        val pos = p.currentPosition
        // Positions under 10 s are not saved.
        if (pos < 10_000) return
        // The whole episode list and the current index are stored, not just the position.
        VodResume.save(this, VodResume.Entry(vodName, vodSite, epNames, epUrls, index, pos, vodRemarks))
    }

    // 快进/快退：按 delta 跳，不越过两端；点播时弹控制栏，并提示跳了多少
    private fun seekBy(delta: Long) {
        val p = player ?: return
        // The duration is negative (unset) while unknown, so the upper clamp applies only when it
        // is positive.
        val dur = p.duration
        var target = p.currentPosition + delta
        if (target < 0) target = 0
        // Examples: 10000 ms with -15000 gives 0; 50000 ms with +15000 on a 60000 ms item gives
        // 60000.
        if (dur > 0 && target > dur) target = dur
        p.seekTo(target)
        if (vodMode) showPanel()
        // Cancelling the last toast means repeated presses show only the newest one.
        seekToast?.cancel()
        seekToast = android.widget.Toast.makeText(this, if (delta > 0) "⏩ 快进 15 秒" else "⏪ 快退 15 秒", android.widget.Toast.LENGTH_SHORT)
        seekToast?.show()
    }

    /**
     * Truncates toward zero; at density 2.0, 24.dp() gives 48 px.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    // 直播可选线路：有测速顺序就按顺序，否则按原序
    private fun liveLines(): List<Int> = if (order.isNotEmpty()) order else urls.indices.toList()
    /**
     * Returns the position in the panel list, not a URL index, and -1 when the current line is not
     * in the ranked order.
     */
    private fun curLinePos(): Int = if (vodMode) vodPick else liveLines().indexOf(index)
    /**
     * In on-demand mode the count is the current episode's alternate count, defaulting to 1.
     */
    private fun lineCount(): Int = if (vodMode) (vodAlts.getOrNull(index)?.size ?: 1) else liveLines().size

    private val hidePanelR = Runnable { hidePanel() }
    private val progressR = object : Runnable {
        override fun run() {
            val p = player
            if (vodMode && p != null && p.duration > 0 && !scrubbing) {
                // Example: 90000 ms into a 3600000 ms item gives 25 of 1000; the clamp covers a
                // position past the duration.
                seekBar?.progress = (p.currentPosition * 1000 / p.duration).toInt().coerceIn(0, 1000)
                tvCur?.text = fmtMs(p.currentPosition)
                tvDur?.text = fmtMs(p.duration)
            }
            osdHandler.postDelayed(this, 800L)
        }
    }

    private fun syncCorners() {
        if (::playerView.isInitialized && ::overlay.isInitialized) {
            // 状态条只在控制栏完全显示时出现
            overlay.visibility = if (playerView.isControllerFullyVisible) View.VISIBLE else View.GONE
        }
    }


    // —— 线路面板：换线/换源、暂停、全屏 ——
    private fun hideLinePanel() { osdHandler.removeCallbacks(hideLinePanelR)
        // Restores the 12 s controller timeout that showLinePanel set to 0 in on-demand mode, then
        // hides the controller.
        if (vodMode && ::playerView.isInitialized) { playerView.controllerShowTimeoutMs = 12000; playerView.hideController() }
        linePanel?.visibility = View.GONE
        toolsRow?.visibility = View.GONE
    }

    private fun pickByPos(pos: Int) {
        // pos is a position in the panel list: digit key 1 arrives as 0.
        if (pos < 0) return
        val e = getSharedPreferences("tv_state", MODE_PRIVATE).edit()
        if (vodMode) {
            val n = vodAlts.getOrNull(index)?.size ?: 1
            // In on-demand mode a pick beyond this episode's alternates only shows a toast, and
            // nothing is saved.
            if (pos >= n) { android.widget.Toast.makeText(this, "这部片本集只有 ${n} 条源", android.widget.Toast.LENGTH_SHORT).show(); return }
            e.putInt("vodline::$vodSite", pos)
        } else {
            // Maps the panel position through the ranked order to a real URL index; an
            // out-of-range position returns without saving.
            val realIdx = liveLines().getOrNull(pos) ?: return
            // Stores the URL itself, which onCreate finds again with indexOf.
            e.putString("line::$name", urls[realIdx])
        }
        // commit writes synchronously, so the choice is stored before playback restarts.
        e.commit()
        hideLinePanel()
        // In on-demand mode the same episode replays with the new source.
        if (vodMode) playVod(index, pos) else play(liveLines()[pos])
    }

    private fun panelTitle(s: String): TextView = TextView(this).apply { text = s; textSize = 12f; setTextColor(0x99FFFFFF.toInt()); setPadding(18.dp(), 4.dp(), 18.dp(), 8.dp()) }
    private fun panelRow(s: String, sel: Boolean, onClick: () -> Unit): TextView = TextView(this).apply {
        // Each row gets a generated id so the panel can link the first and last items with
        // nextFocusUp/Down.
        id = View.generateViewId(); text = s; textSize = 15f; maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
        gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(18.dp(), 11.dp(), 18.dp(), 11.dp()); minWidth = 300.dp()
        isFocusable = true; setOnClickListener { onClick() }
        // Focus changes overwrite the text colour, so the sel highlight below only lasts until the
        // row first gains or loses focus.
        onFocusChangeListener = View.OnFocusChangeListener { _, f -> background = if (f) android.graphics.drawable.GradientDrawable().apply { cornerRadius = 10.dp().toFloat(); setColor(0x33F2C14E); setStroke(1.dp(), 0xFFF2C14E.toInt()) } else null; setTextColor(if (f) 0xFFF2C14E.toInt() else 0xF2FFFFFF.toInt()) }
        setTextColor(if (sel) 0xFFF2C14E.toInt() else 0xF2FFFFFF.toInt())
    }

    private fun showLinePanel() {
        // Also returns when on-demand mode has no episodes.
        if (urls.isEmpty()) return
        if (vodMode && ::playerView.isInitialized) { playerView.controllerShowTimeoutMs = 0; playerView.showController() }   // 点播选源时控制栏常驻
        // Built once. linePanel refers to the inner list, which sits inside a ScrollView card
        // added to playerView's parent, so later calls only repopulate and show it.
        val pop = linePanel ?: LinearLayout(this).apply panel@{
            orientation = LinearLayout.VERTICAL; setPadding(12.dp(), 10.dp(), 12.dp(), 10.dp())
            // 面板放进圆角深色底的滚动容器
            val card = object : ScrollView(context) {}.apply {
                background = GradientDrawable().apply { cornerRadius = 14.dp().toFloat(); setColor(0xE60B0F14.toInt()) }
                outlineProvider = object : ViewOutlineProvider() {
                    // Clips the card's content to the same 14 dp rounded rectangle as its
                    // background.
                    override fun getOutline(v: View, o: Outline) { o.setRoundRect(0, 0, v.width, v.height, 14.dp().toFloat()) }
                }
                clipToOutline = true
                addView(this@panel, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            // 挂在播放器所在布局的底部居中
            val lpParent = playerView.parent as ViewGroup
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL).apply { bottomMargin = 76.dp() }
            lpParent.addView(card, lp)
            linePanel = this
        }
        // Rebuilt on every call so the labels, speeds, current-line tick and fullscreen label are
        // up to date.
        pop.removeAllViews()
        pop.addView(panelTitle(if (vodMode) "切换播放源 · 按数字键直选 · 返回键关闭" else "切换线路 · 按数字键直选 · 返回键关闭"))
        // —— 常用操作行 ——
        pop.addView(panelRow("⏯  暂停 / 继续", false) { togglePause(); hideLinePanel() })
        val fsLabel = if (fullscreen) "⬜  退出全屏" else "⬛  全屏"
        // Posting the rebuild lets the panel show the flipped fullscreen label after
        // toggleFullscreen has run.
        pop.addView(panelRow(fsLabel, false) { toggleFullscreen(); pop.post { showLinePanel() } })
        val total = lineCount(); val cur = curLinePos()
        for (pos in 0 until total) {
            val num = pos + 1
            val label = if (vodMode) {
                val n = vodAlts.getOrNull(index)?.size ?: 1
                if (n > 1) "源 ${pos + 1} / $n" else "第 ${pos + 1} 条源"
            } else {
                // realIdx is the 1-based URL index, which can differ from the row number once
                // lines are ranked.
                val realIdx = liveLines()[pos] + 1
                val kb = lineMs[realIdx - 1] ?: 0
                // Examples: 2560 KB/s shows " · 2.5MB/s", 800 shows " · 800KB/s", and a missing or
                // zero value shows no speed.
                val speed = when { kb <= 0 -> ""; kb >= 1024 -> " · %.1fMB/s".format(kb / 1024.0); else -> " · ${kb}KB/s" }
                "线路 $realIdx$speed"
            }
            val tag = if (pos == cur) "  ✓ 正在播放" else ""
            // The row number matches the digit key that selects it: pressing 3 calls pickByPos(2).
            pop.addView(panelRow("$num.  $label$tag", pos == cur) { pickByPos(pos) })
        }
        if (total > 9) pop.addView(panelTitle("共 $total 条，数字键只到 9，其余用方向键选中按 OK"))
        // 遥控器导航：首项和末项互通，方向键一路递进不会卡死在选中项上不动
        if (pop.childCount > 2) {
            // Child 0 is the title, so focus wraps between child 1 (the pause row) and the last
            // child.
            val first = pop.getChildAt(1); val last = pop.getChildAt(pop.childCount - 1)
            first.nextFocusUpId = last.id; last.nextFocusDownId = first.id
        }
        pop.visibility = View.VISIBLE
        // 定位到当前项：标题和两条操作行排在第 1 条线路前
        val target = if (cur in 0 until total) (cur.coerceIn(0, maxOf(total - 1, 0)) + 3).coerceAtMost(pop.childCount - 1) else 1
        pop.getChildAt(target)?.requestFocus()
        // Restarts the 12 s auto-hide on every rebuild.
        osdHandler.removeCallbacks(hideLinePanelR); osdHandler.postDelayed(hideLinePanelR, 12000L)
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Only key-down events are handled here; key-up and calls made before onCreate binds the
        // player view go straight to the default dispatch.
        if (!::playerView.isInitialized || e.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e)
        val key = e.keyCode
        // 数字键 1-9（含小键盘）直选第 1-9 项
        val digit = when { key in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9 -> key - KeyEvent.KEYCODE_1; key in KeyEvent.KEYCODE_NUMPAD_1..KeyEvent.KEYCODE_NUMPAD_9 -> key - KeyEvent.KEYCODE_NUMPAD_1; else -> -1 }
        val okKey = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER
        val arrowKey = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN

        // 全屏时按返回：只退全屏，统一在这截，别被面板分支抢到
        if (key == KeyEvent.KEYCODE_BACK && fullscreen && e.repeatCount == 0) { toggleFullscreen(); return true }
        val panelUp = linePanel != null && linePanel!!.visibility == View.VISIBLE


        // 返回/ESC：面板关着且控制栏显示时，先收控制栏
        if ((key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) && e.repeatCount == 0 && !panelUp) {
            // The first BACK only hides the controller; a later BACK reaches super, where the
            // default handling leaves the activity.
            if (playerView.isControllerFullyVisible) { playerView.hideController(); return true }
        }
        if (panelUp) {
            // 返回=只关面板
            if (key == KeyEvent.KEYCODE_BACK) { hideLinePanel(); return true }
            // 数字直选
            if (digit >= 0) { pickByPos(digit); return true }
            // OK/方向键：面板有焦点就交给面板处理，其它情况收起面板
            if (linePanel!!.hasFocus() && (okKey || arrowKey)) return super.dispatchKeyEvent(e)
            hideLinePanel()
        }
        // With a single line, digit keys pass on to the default dispatch.
        if (digit >= 0 && lineCount() > 1) { pickByPos(digit); return true }   // 面板收着也能数字换线
        // 点播：左右键跳 15 秒
        if (vodMode && key == KeyEvent.KEYCODE_DPAD_LEFT) { seekBy(-15_000); return true }
        if (vodMode && key == KeyEvent.KEYCODE_DPAD_RIGHT) { seekBy(15_000); return true }
        if (okKey) { showLinePanel(); return true }   // OK/回车弹线路面板
        return super.dispatchKeyEvent(e)
    }

    private fun play(i: Int) {
        if (vodMode) { playVod(i); return }
        // urls.size is the end marker from nextIdx(). After 5 s playback starts again from the
        // fastest ranked line, or from 0 when nothing was ranked.
        if (i >= urls.size) {
            overlay.text = "$name · 线路暂时都不通，5 秒后自动重试"
            watchdog.postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                play(if (order.isNotEmpty()) order.first() else 0)
            }, 5000); return
        }
        index = i
        // 首次：先给所有线路测速排序
        if (!ranked && urls.size > 1) {
            ranked = true
            overlay.text = "$name · 实测 ${urls.size} 条线路速度"
            scope.launch {
                val r = withContext(Dispatchers.IO) { rankUrls() }
                if (isFinishing || isDestroyed) return@launch
                order = r.order; aliveDirect = r.alive; lineMs = r.kbps
                // Falls back to the requested line if ranking returned an empty order.
                play(r.order.firstOrNull() ?: i)
            }
            return
        }
        if (!auto) { startLine(i, "直连"); return }   // 非自动模式直接连
        val url = urls[i]
        // Checks run from cheapest to costliest: the ranking result, then the memo, then a fresh
        // probe.
        if (aliveDirect.contains(i)) { route(i, true); return }   // 测速时已判通，直接走
        val memo = directMemo[url]
        if (memo != null) { route(i, memo); return }
        overlay.text = "$name · 线路 ${i + 1}/${urls.size} · 试直连中"
        scope.launch {
            val ok = withContext(Dispatchers.IO) { directOk(url) }
            if (isFinishing || isDestroyed) return@launch
            directMemo[url] = ok
            route(i, ok)
        }
    }

    // 直连通就直接播；不通就找可用代理节点，找到了经本地代理播，找不到就提示
    private fun route(i: Int, direct: Boolean) {
        if (direct) {
            // Drops any proxy routing before playing directly.
            ProxyHub.clear()
            startLine(i, "直连")
            return
        }
        overlay.text = "$name · 线路 ${i + 1}/${urls.size} · 直连不通，开港台通道"
        scope.launch {
            // ensureExit runs on IO; a null result means no usable node was found, and playback
            // does not start.
            val hit = withContext(Dispatchers.IO) { ensureExit() }
            if (isFinishing || isDestroyed) return@launch
            if (hit == null) {
                overlay.text = "$name · 直连不通，当前网络也没测出可用节点"
                Toast.makeText(this@PlayerActivity, "这台设备的网络直连不通，港台通道也还没有可用节点：去\"港台通道\"页测一次，或填自己的节点", Toast.LENGTH_LONG).show()
                return@launch
            }
            // Hosts go to the proxy only after a node was found; the node's name appears in the
            // line label.
            ProxyHub.useFor(ProxyHub.hostsOf(urls), Kernel.MIXED_PORT)
            startLine(i, "代理·${hit.name}")
        }
    }

    // 测速顺序里 index 的下一条；没有下一条就返回 urls.size
    private fun nextIdx(): Int {
        // Examples with order [3,0,2]: index 0 gives 2, index 2 gives urls.size, and an index not
        // in the order also gives urls.size. With an empty order, index 1 gives 2.
        if (order.isEmpty()) return index + 1
        val p = order.indexOf(index); if (p < 0) return urls.size
        if (p + 1 < order.size) return order[p + 1]
        return urls.size
    }

    /**
     * Time of the last READY, used to decide whether a later BUFFERING counts as a rebuffer.
     */
    private var readyAt = 0L
    private var rebuffers = 0
    private var lastSwitch = 0L
    /**
     * Zero means not seen ready since the last reset; the watchdog ignores stalls and ENDED while
     * it is zero.
     */
    private var lastReady = 0L   // 看门狗上次见到就绪的时间，用来判断卡住
    private var lineMode = ""    // 当前线路的方式，就绪时显示

    @SuppressLint("SetTextI18n")
    private fun startLine(i: Int, mode: String) {
        // Resets the per-line counters; lineMode is read later by the shared listener when READY
        // arrives.
        index = i; rebuffers = 0; readyAt = 0L; lineMode = mode
        // Set only on the first call and never reset afterwards.
        if (lastSwitch == 0L) lastSwitch = System.currentTimeMillis()
        // Uses the same speed format as the panel rows; lines without a measurement show no speed.
        val spd = lineMs[i].let { kb -> if (kb == null || kb <= 0) "" else if (kb >= 1024) " · %.1fMB/s".format(kb / 1024.0) else " · ${kb}KB/s" }
        overlay.text = "$name · 线路 ${i + 1}/${urls.size} · $mode$spd"
        var p = player
        // The player and its listener are built once and reused for every line and episode. Later
        // calls only swap the media item; the listener reads the current mode from lineMode.
        if (p == null) {
            // The renderers factory is applied to the single player instance that all later lines
            // share.
            p = ExoPlayer.Builder(this)
                .setRenderersFactory(GokeRenderersFactory(this))
                // 媒体源走带 UA 和超时设置的 HTTP 数据源
                .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(dataFactory()))
                .build()
                .also { ep -> player = ep; playerView.player = ep }
            p.addListener(object : Player.Listener {
                override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                    // 点播：5 秒后重试本集
                    if (vodMode) { Toast.makeText(this@PlayerActivity, "这条线路不通，5 秒后重试", Toast.LENGTH_SHORT).show(); watchdog.postDelayed({ if (!isFinishing) playVod(index) }, 5000); return }
                    // 无扩展名的 HLS 嗅探失败→按 HLS 清单重试一次再放弃
                    val isHlsUnrec = generateSequence<Throwable>(error) { it.cause }.any { it.javaClass.name.contains("UnrecognizedInputFormat") }
                    // hlsTried is keyed by line index and never cleared, so each line gets at most
                    // one HLS retry per activity.
                    if (isHlsUnrec && index !in hlsTried) {
                        hlsTried.add(index)
                        overlay.text = "$name · 线路 ${index + 1}/${urls.size} · 按 HLS 重试"
                        startLine(index, "HLS重试"); return
                    }
                    Toast.makeText(this@PlayerActivity, "线路不通，换下一条", Toast.LENGTH_SHORT).show()
                    // An ordinary error moves to the next line in ranked order, or hits the
                    // retry-later marker after the last one.
                    play(nextIdx())
                }

                override fun onPlaybackStateChanged(st: Int) {
                    val now = System.currentTimeMillis()
                    when (st) {
                    // Shows the current line mode once playback is ready.
                    Player.STATE_READY -> { readyAt = now; overlay.text = "$name · $lineMode"
                        // 点播续播：第一次就绪把进度跳回上次位置
                        if (vodMode && !seekedOnce) { seekedOnce = true
                            // Positions of 30 s or less are not restored. The saved point belongs to
                            // the episode the page was opened on, so it is used once and cleared.
                            if (startPos > 30_000) { player?.seekTo(startPos); Toast.makeText(this@PlayerActivity, "已续播上次进度", Toast.LENGTH_SHORT).show() }
                            startPos = 0 } }
                    // A BUFFERING state within 2.5 s of the last READY is not counted. Example:
                    // ready at 10.0 s, buffering at 11.0 s is ignored, and buffering at 13.0 s is
                    // counted.
                    Player.STATE_BUFFERING -> if (readyAt > 0 && now - readyAt > 2500) {
                        rebuffers++ }
                    }
                }
            })
        }
        // On-demand mode plays the resolved URL and falls back to the raw entry when resolution
        // returned null.
        val mb = MediaItem.Builder().setUri(if (vodMode) (resolved ?: urls[i]) else urls[i])
        // 按 HLS 重试过的线路直接指定 m3u8 类型，跳过嗅探
        if (!vodMode && i in hlsTried) mb.setMimeType("application/x-mpegURL")
        // setMediaItem replaces whatever was playing; prepare and playWhenReady start the new item
        // immediately.
        p.setMediaItem(mb.build()); p.prepare(); p.playWhenReady = true
    }

    // 报 UnrecognizedInputFormat 后按 HLS 重试过的线路下标
    private val hlsTried = HashSet<Int>()

    /**
     * Every request carries this user agent, with a 15 s connect and 20 s read timeout. Redirects
     * may switch between http and https.
     */
    private fun dataFactory(): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 IPTVApp/1.0")
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000).setAllowCrossProtocolRedirects(true)

    /**
     * Pauses when hidden; onResume sets playWhenReady back to true.
     */
    override fun onStop() { super.onStop(); player?.pause() }
    /**
     * resumed gates the watchdog. Clearing lastReady means the time spent in the background is not
     * counted as a stall.
     */
    override fun onResume() { super.onResume(); resumed = true; applySystemUi(true); lastReady = 0; player?.playWhenReady = true }
    /**
     * Saves the resume point whenever the activity leaves the foreground, subject to the 10 s rule
     * in saveResume.
     */
    override fun onPause() { super.onPause(); resumed = false; saveResume() }
    private var scrubbing = false

    override fun onDestroy() {
        super.onDestroy()
        // Clears progressR and hideLinePanelR, which would otherwise keep reposting on the main
        // looper.
        osdHandler.removeCallbacksAndMessages(null)
        watchdog.removeCallbacks(tick)
        // The player is released and nulled so any posted callback that still runs finds no
        // player.
        player?.release(); player = null
        ProxyHub.clear()
        // Cancels pending ranking, probing and resolving coroutines before their results can be
        // applied.
        scope.cancel()
    }

    /**
     * Main-looper handler for the progress refresher and the panel auto-hide.
     */
    private val osdHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var vodBarRow: View? = null
    private var centerPanel: View? = null
    private var btnPlayPause: android.widget.ImageView? = null
    private var seekBar: android.widget.SeekBar? = null
    private var tvCur: TextView? = null
    private var tvDur: TextView? = null
    private var toolsRow: View? = null
    private var resumed = false
    /**
     * Polls every 50 ms on playerView's message queue, because the overlay follows the
     * controller's visibility.
     */
    private val cornerSync = object : Runnable {
        override fun run() {
            if (::playerView.isInitialized && ::overlay.isInitialized) {
                val vis = if (playerView.isControllerFullyVisible) View.VISIBLE else View.GONE
                // Writes the visibility only when it actually changes.
                if (overlay.visibility != vis) overlay.visibility = vis
            }
            playerView.postDelayed(this, 50L)
        }
    }

    // —— 自动测速 + 看门狗 ——
    // auto = 自动模式：先试直连，不通再走代理
    private var auto = false
    private var stallCount = 0          // 连续卡顿次数，满 3 次换线
    /**
     * Main-looper handler used both for tick and for the 5 s delayed retries.
     */
    private val watchdog = android.os.Handler(android.os.Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val p = player
            val now = System.currentTimeMillis()
            // A paused or finishing activity skips the checks but still reposts the tick below.
            if (p != null && resumed && !isFinishing) {
                when (p.playbackState) {
                    Player.STATE_READY -> { lastReady = now; stallCount = 0
                        // 每 8 次巡检记一次点播断点
                        if (vodMode && p.currentPosition >= 10_000) { if (++resumeTick >= 8) { resumeTick = 0; saveResume() } } }
                    Player.STATE_ENDED -> {
                        // 只处理就绪过之后的播完，避免重复触发
                        if (lastReady > 0) {
                            lastReady = 0
                            if (vodMode) {
                                // After the last episode, the series' resume entry is removed by
                                // name.
                                if (index + 1 < epUrls.size) { Toast.makeText(this@PlayerActivity, "本集播完，自动播下一集", Toast.LENGTH_SHORT).show(); playVod(index + 1) }
                                else { Toast.makeText(this@PlayerActivity, "全剧播完", Toast.LENGTH_SHORT).show(); VodResume.removeByName(this@PlayerActivity, vodName) }
                            } else { Toast.makeText(this@PlayerActivity, "流中断，自动重连", Toast.LENGTH_SHORT).show()
                                // prepare() acts only from idle: setting the item again reloads the stream
                                p.currentMediaItem?.let { p.setMediaItem(it) }; p.prepare(); p.playWhenReady = true }
                        }
                    }
                    // 卡在非就绪状态又不报错：超过 12 秒没就绪就重试，连续 3 次换线
                    else -> if (lastReady > 0 && now - lastReady > 12_000) {
                        lastReady = 0; stallCount++
                        if (stallCount >= 3) { stallCount = 0; Toast.makeText(this@PlayerActivity, "这条线路一直卡，自动换一条", Toast.LENGTH_SHORT).show(); play(nextIdx()) }
                        else { Toast.makeText(this@PlayerActivity, "卡住了，自动重试", Toast.LENGTH_SHORT).show(); p.stop(); p.prepare(); p.playWhenReady = true }
                    }
                }
            }
            // The tick reschedules itself unconditionally; only onDestroy removes it.
            watchdog.postDelayed(this, 4000L)   // 4 秒巡检一次
        }
    }
}
