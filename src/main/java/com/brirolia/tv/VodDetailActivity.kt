/*
 * Builds a detail screen for one on-demand title from intent extras: a title line with remarks, an
 * optional poster and blurb, "resume" and "from start" buttons, and a four-column grid of episode
 * names. The resume entry comes from VodResume, matched to this title by name. The buttons and the
 * grid cells all go through play, which checks the index against the episode URLs and then starts
 * PlayerActivity with an intent built by playIntent. Focus runs down from the buttons into the
 * grid and back up to the from-start button, and text turns onGold while a view has focus.
 */
package com.brirolia.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// -------- 影视详情:简介 + 所有集数网格(继续/从头按钮,聚焦金橙) --------
class VodDetailActivity : AppCompatActivity() {
    /**
     * These two lists run in parallel by episode index: the grid shows the names, and play checks
     * each index against the URLs.
     */
    private lateinit var epNames: List<String>
    private lateinit var epUrls: List<String>
    private var name = ""; private var site = ""; private var remarks = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Orientation.apply(this)
        setContentView(R.layout.activity_vod_detail)
        name = intent.getStringExtra(EXTRA_NAME) ?: ""
        site = intent.getStringExtra(EXTRA_SITE) ?: ""
        remarks = intent.getStringExtra(EXTRA_REMARKS) ?: ""
        // A missing array becomes an empty list, so the grid shows no cells and play returns
        // without starting anything.
        epNames = intent.getStringArrayExtra(EXTRA_EP_NAMES)?.toList() ?: emptyList()
        epUrls = intent.getStringArrayExtra(EXTRA_EP_URLS)?.toList() ?: emptyList()

        // For example, name "A" with remarks "B" gives "A  ·  B"; empty remarks leave just the
        // name.
        findViewById<TextView>(R.id.vodTitle).text = name + if (remarks.isNotEmpty()) "  ·  $remarks" else ""
        val pic = intent.getStringExtra(EXTRA_PIC) ?: ""
        if (pic.isNotEmpty()) ImgLoader.into(findViewById(R.id.vodPoster), pic, 320)
        val blurb = intent.getStringExtra(EXTRA_BLURB) ?: ""
        findViewById<TextView>(R.id.vodBlurb).apply {
            text = blurb; visibility = if (blurb.isEmpty()) View.GONE else View.VISIBLE
        }

        val ctx: Context = this
        // Takes the first saved entry whose name equals this title; only the name is compared.
        val resume = VodResume.load(ctx).filterNotNull().firstOrNull { it.name == name }
        val btnResume = findViewById<TextView>(R.id.btnResume)
        if (resume == null) btnResume.visibility = View.GONE
        else {
            // idx is zero-based, so a saved idx of 2 is shown as episode 3.
            btnResume.text = "▶ 继续 第${resume.idx + 1}集"
            btnResume.setOnClickListener { play(resume.idx, resume.posMs) }
        }
        val btnFrom = findViewById<TextView>(R.id.btnFrom)
        btnFrom.setOnClickListener { play(0, 0L) }
        // 聚焦时文字换色
        fun focusGold(tv: TextView) = tv.setOnFocusChangeListener { v, has ->
            (v as TextView).setTextColor(if (has) Palette.onGold(ctx) else Palette.gold(ctx))
        }
        focusGold(btnResume); focusGold(btnFrom)
        // 按钮下跳进网格
        btnResume.nextFocusDownId = R.id.epGrid; btnFrom.nextFocusDownId = R.id.epGrid
        // Starting focus goes to the resume button when it is shown, and otherwise to the
        // from-start button.
        if (btnResume.visibility == View.VISIBLE) btnResume.requestFocus() else btnFrom.requestFocus()

        findViewById<RecyclerView>(R.id.epGrid).apply {
            layoutManager = GridLayoutManager(ctx, 4)
            // Only the saved episode reuses the saved position. For example, with a saved idx of 3
            // and 90000 ms, cell 3 starts at 90000 and cell 4 starts at 0.
            adapter = EpAdapter(epNames) { i -> play(i, if (resume?.idx == i) resume!!.posMs else 0) }
        }
    }

    private fun play(idx: Int, posMs: Long) {
        // Drops any index outside the URL list, including every index when the list is empty, so a
        // name with no matching URL does nothing.
        if (idx !in epUrls.indices) return
        startActivity(playIntent(this, name, site, remarks, epNames, epUrls, idx, posMs))
    }

    /**
     * Shows one focusable cell per name and passes the cell's position to onClick.
     */
    class EpAdapter(val names: List<String>, val onClick: (Int) -> Unit) :
        RecyclerView.Adapter<EpAdapter.VH>() {
        class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH = VH(TextView(parent.context).apply {
            textSize = 13f; gravity = Gravity.CENTER; setTextColor(Palette.gold(parent.context))
            setBackgroundResource(R.drawable.fav_square); isFocusable = true
            nextFocusUpId = R.id.btnFrom   // ↑ 回到"从头播放", 不进简介
            /**
             * Sizes are given in dp and turned into pixels; at density 2 this gives 12 px padding
             * and margins and an 88 px height.
             */
            val d = resources.displayMetrics.density
            setPadding((6*d).toInt(), (6*d).toInt(), (6*d).toInt(), (6*d).toInt())
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (44*d).toInt()).apply {
                setMargins((6*d).toInt(), (6*d).toInt(), (6*d).toInt(), (6*d).toInt())
            }
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
            setOnFocusChangeListener { v, has ->
                (v as TextView).setTextColor(if (has) Palette.onGold(parent.context) else Palette.gold(parent.context))
            }
        })
        override fun getItemCount() = names.size
        override fun onBindViewHolder(h: VH, i: Int) {
            h.tv.text = names[i]
            // The listener is set again on every bind, so a recycled holder reports its current
            // position.
            h.tv.setOnClickListener { onClick(i) }
        }
    }

    companion object {
        const val EXTRA_NAME = "vod_name"; const val EXTRA_SITE = "vod_site"
        const val EXTRA_REMARKS = "vod_remarks"; const val EXTRA_PIC = "vod_pic"
        const val EXTRA_BLURB = "vod_blurb"; const val EXTRA_EP_NAMES = "vod_ep_names"
        const val EXTRA_EP_URLS = "vod_ep_urls"

        /** 点播某集的播放页（详情页与主界面「继续观看」共用）。 */
        fun playIntent(ctx: Context, name: String, site: String, remarks: String, epNames: List<String>,
                       epUrls: List<String>, idx: Int, posMs: Long) = Intent(ctx, PlayerActivity::class.java).apply {
            // The player title is the name plus the episode name; an idx beyond epNames falls back
            // to a label built from idx + 1.
            putExtra(PlayerActivity.EXTRA_NAME, "$name · ${epNames.getOrElse(idx) { "第${idx + 1}集" }}")
            putExtra(PlayerActivity.EXTRA_VOD, true)
            putExtra(PlayerActivity.EXTRA_VOD_NAME, name)
            putExtra(PlayerActivity.EXTRA_VOD_SITE, site); putExtra(PlayerActivity.EXTRA_VOD_REMARKS, remarks)
            // The player gets the whole episode list with the index and start position, so it can
            // move between episodes.
            putExtra(PlayerActivity.EXTRA_EP_NAMES, epNames.toTypedArray())
            putExtra(PlayerActivity.EXTRA_EP_URLS, epUrls.toTypedArray())
            putExtra(PlayerActivity.EXTRA_EP_INDEX, idx)
            putExtra(PlayerActivity.EXTRA_START_POS, posMs)
        }
    }
}
