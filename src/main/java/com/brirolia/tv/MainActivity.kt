/*
 * The TV home screen, where one RecyclerView serves two modes: live channels as a list with
 * category tabs, and video-on-demand posters as a five-column grid with tabs, paging and search.
 * setMode() swaps the layout manager, adapter and tabs, and redraws four shared slots. These slots
 * show favourites in live mode and resume entries in VOD mode. Loading runs on IO inside scope and
 * writes results back on the main thread. vodJob holds the latest VOD load, so a newer load can
 * cancel it. onCreate also starts the channel load, a once-per-process splash ad, the update check
 * and a background exit test.
 */
package com.brirolia.tv

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 主界面：直播频道（分类+收藏）、影视（分类海报/搜索/继续观看）、设置、升级、开屏广告。 */
class MainActivity : AppCompatActivity() {
    /**
     * SupervisorJob stops one failed load from cancelling the others. onDestroy cancels the scope,
     * so no result reaches a destroyed activity.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var modeLive: TextView
    private lateinit var modeVod: TextView
    private lateinit var tabs: LinearLayout
    private lateinit var list: RecyclerView
    private lateinit var status: TextView
    private lateinit var search: EditText
    private lateinit var btnGo: View
    /**
     * Slot i shows favourite i in live mode and resume entry i in VOD mode.
     */
    private lateinit var slots: List<TextView>

    /**
     * The list, tabs and slots are shared between modes, so handlers check this flag before
     * acting.
     */
    private var vod = false
    // 直播
    private var channels: List<Channel> = emptyList()
    /**
     * Channels of the current live tab in adapter order, so a row's adapter position indexes into
     * this list.
     */
    private var shown: List<Channel> = emptyList()
    /**
     * Status text from the last channel load, restored each time live mode is shown.
     */
    private var liveNote = "正在加载频道…"
    /**
     * The live tab is remembered across reloads and mode switches.
     */
    private var liveTab = ""
    private val chAdapter = ChannelAdapter(emptyList()) { play(it) }
    // 影视
    private var vodCat = ""
    private var vodItems: List<VodItem> = emptyList()
    /**
     * The last page loaded for vodCat. loadMore() requests page + 1.
     */
    private var page = 1
    /**
     * True while a next page is loading, so further scrolling does not start a second load.
     */
    private var more = false
    /**
     * True while the grid shows search results, which are never paged.
     */
    private var searching = false
    private var vodJob: Job? = null
    private val vodAdapter = VodAdapter(emptyList()) { openVod(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Orientation.apply(this)
        setContentView(R.layout.activity_main)
        modeLive = findViewById(R.id.modeLive)
        modeVod = findViewById(R.id.modeVod)
        tabs = findViewById(R.id.tabs)
        list = findViewById(R.id.channels)
        status = findViewById(R.id.status)
        search = findViewById(R.id.search)
        btnGo = findViewById(R.id.btnGo)
        slots = listOf(R.id.fav_slot_0, R.id.fav_slot_1, R.id.fav_slot_2, R.id.fav_slot_3).map { findViewById(it) }

        (slots + modeLive + modeVod).forEach { chip(it) }
        // Clicking the current mode does nothing, so the grid is not reloaded.
        modeLive.setOnClickListener { if (vod) setMode(false) }
        modeVod.setOnClickListener { if (!vod) setMode(true) }
        btnGo.setOnClickListener { go() }
        // Calls go() when there is no key event (a soft-keyboard action) or on key up, so a
        // hardware Enter searches once rather than on both down and up.
        search.setOnEditorActionListener { _, _, e -> if (e == null || e.action == KeyEvent.ACTION_UP) go(); true }
        findViewById<View>(R.id.gear).setOnClickListener { openSettings() }
        // 长按（长按 OK）频道行 = 加收藏；影视格子不响应
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // Set on every row as it attaches. It returns false in VOD mode or when no channel
            // matches, so the long click is not consumed.
            override fun onChildViewAttachedToWindow(v: View) = v.setOnLongClickListener {
                // A detached row's position is -1, and getOrNull turns that into null.
                val ch = if (vod) null else shown.getOrNull(list.getChildAdapterPosition(v))
                if (ch != null) addFav(ch)
                ch != null
            }
            override fun onChildViewDetachedFromWindow(v: View) {}
        })
        // 影视翻到底：加载下一页接在后面（「最新」只有一页，不翻）
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // No paging outside VOD, during a search, while a page is loading, in the latest
                // category, or on an empty grid.
                if (!vod || searching || more || vodCat == "" || vodItems.isEmpty()) return
                // GridLayoutManager extends LinearLayoutManager, so the cast holds. Example: with
                // 40 items, paging starts when position 39 becomes visible.
                if ((rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() >= vodItems.size - 1) loadMore()
            }
        })

        // Live mode is set up first. The loads that follow only fill in data once they finish.
        setMode(false)
        loadLive()
        showAd()
        checkUpdate()
        exitTest()
    }

    override fun onResume() {
        super.onResume()
        renderSlots()   // 从播放页回来，继续观看要是最新的
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every pending load and the ad countdown.
        scope.cancel()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Truncates toward zero: 14 dp at density 1.5 gives 21 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // 字色：聚焦=金底深字，选中=金字，其余=正文色
    private fun paint(tv: TextView) =
        tv.setTextColor(if (tv.isFocused) Palette.onGold(this) else if (tv.isSelected) Palette.gold(this) else Palette.text(this))
    /**
     * Repaints on every focus change, so focused text switches to the on-gold colour.
     */
    private fun chip(tv: TextView) { tv.setOnFocusChangeListener { _, _ -> paint(tv) }; paint(tv) }
    /**
     * Selection sets both the background and the text colour, because paint() reads isSelected.
     */
    private fun select(tv: TextView, on: Boolean) {
        tv.isSelected = on
        tv.setBackgroundResource(if (on) R.drawable.pill_gold else R.drawable.tab_focus_bg)
        paint(tv)
    }

    /**
     * A focusable, text-based button that D-pad navigation can reach, styled like the tabs.
     */
    private fun btn(label: String, click: () -> Unit) = TextView(this).apply {
        text = label; textSize = 15f; isFocusable = true; gravity = Gravity.CENTER
        setPadding(dp(14), dp(8), dp(14), dp(8))
        setBackgroundResource(R.drawable.tab_focus_bg)
        chip(this)
        setOnClickListener { click() }
    }

    private fun lp() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { setMargins(dp(4), dp(4), dp(4), dp(4)) }

    // ---------------- 模式与分类 ----------------
    private fun setMode(v: Boolean) {
        vod = v
        select(modeLive, !v); select(modeVod, v)
        // INVISIBLE rather than GONE keeps their space in the layout.
        search.visibility = if (v) View.VISIBLE else View.INVISIBLE
        btnGo.visibility = search.visibility
        if (v) {
            list.layoutManager = GridLayoutManager(this, 5)
            list.adapter = vodAdapter
            // Tab keys come from VOD_CATS; the empty key is labelled "latest".
            setTabs(VOD_CATS.map { it to it.ifEmpty { "最新" } }) { loadVod(it) }
            // Entering VOD mode always reloads the current category from page 1.
            loadVod(vodCat)
        } else {
            // Cancelled so a late VOD result cannot overwrite the live status text.
            vodJob?.cancel()
            list.layoutManager = LinearLayoutManager(this)
            list.adapter = chAdapter
            showLive()
        }
        renderSlots()
    }

    // 分类标签：tag = 分类键，点选后高亮
    private fun setTabs(items: List<Pair<String, String>>, pick: (String) -> Unit) {
        tabs.removeAllViews()
        // The tab's tag holds its key, so markTab() can find it later.
        for ((key, label) in items) tabs.addView(btn(label) { pick(key) }.apply { tag = key }, lp())
    }

    private fun markTab(key: String?) {
        // A null key matches no tag, so every tab is deselected.
        for (i in 0 until tabs.childCount) (tabs.getChildAt(i) as TextView).let { select(it, it.tag == key) }
    }

    // ---------------- 直播 ----------------
    private fun loadLive() {
        scope.launch {
            // If the user is in VOD mode when this finishes, only the fields are updated, and
            // showLive() uses them when live mode returns.
            val r = withContext(Dispatchers.IO) { loadSources(this@MainActivity) }
            channels = r.channels; liveNote = r.note
            if (!vod) showLive()
        }
    }

    private fun showLive() {
        status.text = liveNote
        val counts = ChannelGrouping(channels).eachCount()
        // Tabs follow Categorizer.ORDER and keep only categories that have channels; a category
        // with 12 channels is labelled with its name and 12.
        val cats = Categorizer.ORDER.filter { (counts[it] ?: 0) > 0 }
        setTabs(cats.map { it to "$it ${counts[it]}" }) { pickLive(it) }
        // Keeps the previous tab if it still exists, else takes the first. With no categories, the
        // key is empty and the list is empty.
        pickLive(if (liveTab in cats) liveTab else cats.firstOrNull() ?: "")
    }

    private fun pickLive(cat: String) {
        liveTab = cat
        markTab(cat)
        shown = channels.filter { it.group == cat }
        chAdapter.submit(shown)
    }

    private fun play(ch: Channel) = startActivity(Intent(this, PlayerActivity::class.java).apply {
        putExtra(PlayerActivity.EXTRA_NAME, ch.name)
        putExtra(PlayerActivity.EXTRA_URLS, ch.urls.toTypedArray())
        // The auto mode extra is added only for channels that need the proxy.
        if (ch.needsProxy) putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.MODE_AUTO)
    })

    // ---------------- 收藏 / 继续观看（同一排四格） ----------------
    private fun renderSlots() {
        val favs = Favorites.load(this)
        val resume = VodResume.load(this)
        slots.forEachIndexed { i, tv ->
            tv.alpha = 1f
            tv.setOnTouchListener(null); tv.setOnClickListener(null); tv.setOnLongClickListener(null)
            if (vod) {
                val e = resume[i]
                tv.text = e?.name ?: "无记录"
                if (e != null) {
                    tv.setOnClickListener { resume(e) }
                    // Removes resume entry i, then redraws so the remaining entries move into
                    // place.
                    tv.setOnLongClickListener { VodResume.remove(this, i); renderSlots(); toast("已移除：${e.name}"); true }
                }
            } else {
                val f = favs[i]
                tv.text = f?.short ?: "空位"
                if (f != null) {
                    // The touch listener always returns true, so touches reach only the gesture
                    // detector and never the view's own click handling. Remote OK still arrives
                    // through the click listener.
                    val gd = GestureDetector(this, FavGestureListener(Ref.BooleanRef(), tv, this, f))
                    tv.setOnTouchListener { _, ev -> gd.onTouchEvent(ev); true }
                    tv.setOnClickListener { playFav(f) }   // 遥控器 OK
                }
            }
        }
    }

    private fun addFav(ch: Channel) {
        // The channel name is used as both the short label and the key; add() returns false when
        // the list is full.
        if (Favorites.add(this, ch.name, ch.name)) { renderSlots(); toast("已收藏：${ch.name}") }
        else toast("收藏已满（${Favorites.MAX} 个），长按收藏项进编辑删掉一个")
    }

    fun playFav(fav: Favorites.Fav) {
        // Matched by name. A favourite stays saved even when the current list lacks its channel.
        val ch = channels.firstOrNull { it.name == fav.channel }
        if (ch != null) play(ch) else toast("「${fav.short}」不在当前频道列表里")
    }

    /** 收藏编辑：每个槽可改名、删除、上下移动。 */
    fun openEditor() {
        val v = layoutInflater.inflate(R.layout.activity_favorites, null)
        v.findViewById<TextView>(R.id.title).text = "编辑收藏（长按频道可添加）"
        val box = v.findViewById<LinearLayout>(R.id.list)
        // Rebuilds every row from the saved favourites and redraws the slots. After any edit, both
        // the dialog and the bottom row show the stored state.
        fun fill() {
            box.removeAllViews()
            Favorites.load(this).forEachIndexed { i, f ->
                val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
                row.addView(TextView(this).apply {
                    // Each row reads as: number, short name, then the channel in brackets, or the
                    // empty-slot label.
                    text = "${i + 1}. " + (f?.let { "${it.short}（${it.channel}）" } ?: "空位")
                    textSize = 16f; setTextColor(Palette.text(context))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (f != null) {
                    row.addView(btn("改名") {
                        val et = EditText(this).apply { setText(f.short); setSingleLine() }
                        AlertDialog.Builder(this).setTitle("改名").setView(et)
                            .setPositiveButton("确定") { _, _ -> Favorites.rename(this, f.channel, et.text.toString().trim()); fill() }
                            .setNegativeButton("取消", null).show()
                    }, lp())
                    row.addView(btn("删除") { Favorites.remove(this, f.channel); fill() }, lp())
                    row.addView(btn("上移") { Favorites.swap(this, i, i - 1); fill() }, lp())
                    row.addView(btn("下移") { Favorites.swap(this, i, i + 1); fill() }, lp())
                }
                box.addView(row)
            }
            renderSlots()
        }
        fill()
        AlertDialog.Builder(this).setView(v).setNegativeButton("完成", null).show()
    }

    // ---------------- 影视 ----------------
    private fun loadVod(cat: String) {
        // Resets paging and search state before the tab is marked.
        vodCat = cat; page = 1; searching = false
        markTab(cat)
        status.text = "正在加载影视…"
        // Clears the grid at once, so the old category is not shown while loading.
        vodItems = emptyList(); vodAdapter.submit(vodItems)
        // Cancels any earlier load, so a slower reply cannot overwrite this category.
        vodJob?.cancel()
        vodJob = scope.launch {
            val (items, note) = withContext(Dispatchers.IO) { loadVodCategory(this@MainActivity, cat) }
            vodItems = items; vodAdapter.submit(items); status.text = note
        }
    }

    private fun loadMore() {
        // Set before launching, and cleared in finally even when the load is cancelled or fails.
        more = true
        // Captured so the page is requested for the category that was showing when paging started.
        val cat = vodCat
        vodJob = scope.launch {
            try {
                val (items, note) = withContext(Dispatchers.IO) { loadMoreCategory(this@MainActivity, cat, page + 1) }
                // page advances only when items arrive, and new items are appended to the existing
                // list.
                if (items.isNotEmpty()) { page++; vodItems = vodItems + items; vodAdapter.submit(vodItems) }
                status.text = note
            } finally { more = false }
        }
    }

    private fun go() {
        val kw = search.text.toString().trim()
        if (kw.isEmpty()) return
        // Switching modes starts a category load, which the cancel below stops.
        if (!vod) setMode(true)
        // Must come after setMode(), because loadVod() resets searching to false.
        searching = true
        markTab(null)   // 搜索结果不属于任何分类
        status.text = "正在搜索「$kw」…"
        vodJob?.cancel()
        vodJob = scope.launch {
            val (items, note) = withContext(Dispatchers.IO) { vodSearch(this@MainActivity, kw) }
            vodItems = items; vodAdapter.submit(items); status.text = note
        }
    }

    private fun openVod(v: VodItem) {
        // Each episode pairs a name with its alternative URLs.
        val eps = v.episodesMulti()
        startActivity(Intent(this, VodDetailActivity::class.java).apply {
            putExtra(VodDetailActivity.EXTRA_NAME, v.name)
            putExtra(VodDetailActivity.EXTRA_SITE, v.site)
            putExtra(VodDetailActivity.EXTRA_REMARKS, v.remarks)
            putExtra(VodDetailActivity.EXTRA_PIC, v.pic)
            putExtra(VodDetailActivity.EXTRA_BLURB, v.blurb)
            putExtra(VodDetailActivity.EXTRA_EP_NAMES, eps.map { it.first }.toTypedArray())
            // Each episode's alternatives are joined with EP_ALT_SEP into one string, so this
            // array stays parallel to the names.
            putExtra(VodDetailActivity.EXTRA_EP_URLS, eps.map { it.second.joinToString(PlayerActivity.EP_ALT_SEP) }.toTypedArray())
        })
    }

    private fun resume(e: VodResume.Entry) =
        startActivity(VodDetailActivity.playIntent(this, e.name, e.site, e.remarks, e.epNames, e.epUrls, e.idx, e.posMs))

    // ---------------- 设置 ----------------
    private fun openSettings() {
        val prefs = getSharedPreferences("tv_state", Context.MODE_PRIVATE)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        val dlg = AlertDialog.Builder(this).setTitle("设置")
            .setView(ScrollPanel(this).apply { addView(box) })
            .setNegativeButton("关闭", null).create()
        // The button is built with an empty action, which is then replaced so the action can
        // relabel the button itself.
        fun row(label: String, act: (TextView) -> Unit) =
            box.addView(btn(label) {}.apply { setOnClickListener { act(this) } },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(4), 0, dp(4)) })
        // Auto-rotate defaults to on when the preference is unset.
        fun rotate() = "自动旋转：" + if (prefs.getBoolean("auto_rotate", true)) "开" else "关"
        fun poster() = "海报优先走图片代理：" + if (ImgLoader.preferProxy) "开" else "关"
        row("皮肤：" + if (Theme.isDay(this)) "白天（点切换夜间）" else "夜间（点切换白天）") {
            // Closes the dialog before recreate(), so the new skin takes effect.
            Theme.setDay(this, !Theme.isDay(this)); dlg.dismiss(); recreate()
        }
        row(rotate()) {
            prefs.edit().putBoolean("auto_rotate", !prefs.getBoolean("auto_rotate", true)).apply()
            // The new orientation setting applies at once.
            Orientation.apply(this); it.text = rotate()
        }
        // Clears the in-memory image cache, so posters load again by the new route.
        row(poster()) { ImgLoader.preferProxy = !ImgLoader.preferProxy; ImgLoader.clearMemory(); it.text = poster() }
        row("港澳台通道（节点实测）") { dlg.dismiss(); startActivity(Intent(this, NodeActivity::class.java)) }
        dlg.show()
    }

    // ---------------- 升级 ----------------
    private fun checkUpdate() {
        // Returns without a dialog when no release information is available.
        val info = Boot.latest() ?: return
        val code = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        // Only a higher version code than the installed one opens the dialog.
        if (info.code <= code) return
        // Below the minimum version, the dialog cannot be cancelled and has no "later" button.
        val force = Boot.minVersion() > code
        val progress = TextView(this).apply {
            textSize = 15f; setTextColor(Palette.gold(context)); visibility = View.GONE
            setPadding(dp(24), dp(8), dp(24), dp(8))
        }
        val b = AlertDialog.Builder(this).setTitle("发现新版本")
            .setMessage(info.notes.ifBlank { "有新版本可以更新" })
            .setView(progress).setCancelable(!force)
            .setPositiveButton("更新", null)
        if (!force) b.setNegativeButton("以后再说", null)
        val dlg = b.show()
        // 自己接管点击：下载期间对话框不关
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { bt ->
            bt.isEnabled = false
            // The negative button is null when the update is forced.
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
            progress.visibility = View.VISIBLE; progress.text = "下载中… 0%"
            scope.launch { showUpdate(this@MainActivity, dlg, info, progress) }
        }
    }

    fun installApk(file: File) {
        // The authority must match the app's FileProvider; the read grant lets the installer open
        // the content URI.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    // ---------------- 开屏广告（每个进程一次） ----------------
    private fun showAd() {
        if (Boot.adShown) return
        // Set before loading, so a recreated or second MainActivity in the same process shows no
        // ad.
        Boot.adShown = true
        scope.launch {
            // No active ad means nothing is shown.
            val ad = withContext(Dispatchers.IO) { activeAd(this@MainActivity) } ?: return@launch
            val img = ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(Color.BLACK) }
            val count = TextView(this@MainActivity).apply {
                textSize = 14f; setTextColor(Color.WHITE); setBackgroundResource(R.drawable.pill_off)
                setPadding(dp(12), dp(6), dp(12), dp(6))
            }
            val box = FrameLayout(this@MainActivity).apply {
                addView(img, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                addView(count, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
                    .apply { setMargins(dp(24), dp(24), dp(24), dp(24)) })
            }
            val d = Dialog(this@MainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            d.setContentView(box)
            d.setCancelable(ad.skippable)   // 可跳过：返回键关
            if (ad.skippable) {
                box.setOnClickListener { d.dismiss() }
                // OK keys close the dialog on key up. Returning true consumes both down and up of
                // those keys, while other keys pass through.
                d.setOnKeyListener { _, k, e ->
                    val ok = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER
                    if (ok && e.action == KeyEvent.ACTION_UP) d.dismiss()
                    ok
                }
            }
            ImgLoader.into(img, ad.image, resources.displayMetrics.widthPixels)
            d.show()
            // With seconds = 5, the badge counts 5, 4, 3, 2, 1, one second each, and the dialog
            // then closes.
            for (s in ad.seconds downTo 1) {
                // Stops counting if the dialog was already closed.
                if (!d.isShowing) return@launch
                count.text = if (ad.skippable) "${s} 秒 · OK 跳过" else "${s} 秒"
                delay(1000)
            }
            d.dismiss()
        }
    }

    // ---------------- 后台测港澳台出口 ----------------
    private fun exitTest() {
        scope.launch {
            val found = withContext(Dispatchers.IO) {
                // Tests run only when autoTestDue() allows it; otherwise the result is empty.
                if (autoTestDue(this@MainActivity)) testAllFast(this@MainActivity) else emptyList()
            }
            // 测出港澳台出口 → 重拉频道，港澳台频道就能显示
            if (found.any { it.country in NodeLab.GOOD }) loadLive()
        }
    }

    companion object {
        /**
         * The empty key comes first, so "latest" is the leftmost VOD tab.
         */
        private val VOD_CATS = listOf("", "电影", "电视剧", "动漫", "综艺", "纪录片")
    }
}
