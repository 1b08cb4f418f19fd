/*
 * Lets the user enter a subscription link or raw node lines, saves them through NodeSub, then runs
 * NodeLab.testAll on a background thread to see which Hong Kong, Taiwan and Macau exits work.
 * Apart from the progress message, the status text is rebuilt by render from NodeLab's stored last
 * result and best exit plus the Kernel state, so each button ends with a call to render. The
 * testing flag is set before the thread starts and cleared on the UI thread, so a second tap
 * cannot start another test while one runs.
 */
package com.brirolia.tv

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * 节点配置 / 实测页：填订阅或直接填节点行 → 一键真实测速 → 显示这条网络的港澳台实际可用出口。
 */
class NodeActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var subText: EditText
    private lateinit var subUrl: EditText
    /**
     * Only read and written on the main thread: in the click handler, in runTest, and inside
     * runOnUiThread.
     */
    private var testing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Orientation.apply(this)
        setContentView(R.layout.activity_node)
        status = findViewById(R.id.nodeStatus)
        subText = findViewById(R.id.subText)
        subUrl = findViewById(R.id.subUrl)
        subText.setText(NodeSub.customText(this))
        subUrl.setText(NodeSub.customUrl(this))
        render("进来先看当前状态")

        findViewById<TextView>(R.id.btnTest).setOnClickListener {
            if (testing) return@setOnClickListener
            NodeSub.save(this, subText.text.toString(), subUrl.text.toString())
            runTest()
        }
        findViewById<TextView>(R.id.btnClear).setOnClickListener {
            NodeSub.save(this, "", "")
            subText.setText(""); subUrl.setText("")
            render("已清除自定义节点")
        }
        findViewById<TextView>(R.id.btnStop).setOnClickListener {
            Kernel.stop(); render("内核已停")
        }
    }

    private fun render(prefix: String) {
        val r = NodeLab.lastResult(this)
        // Counts match these exact country strings only, so exits in other countries still add to
        // r.size but not to the HK, TW or Macau figures.
        val hk = r.count { it.country == "Hong Kong" }
        val tw = r.count { it.country == "Taiwan" }
        val mo = r.count { it.country == "Macau" }
        val best = NodeLab.bestExit(this)
        val sb = StringBuilder()
        sb.append(prefix).append("\n")
        sb.append("内核：").append(if (Kernel.hasBin(this)) "已内置" else "缺少内核文件")
            .append(if (Kernel.isUp()) " · 正在运行" else " · 未运行").append("\n")
        sb.append("上次实测：共 ").append(r.size).append(" 个出口可用（HK ").append(hk)
            .append(" / TW ").append(tw).append(" / 澳 ").append(mo).append("）\n")
        sb.append(if (best != null) "当前通道：${best.country} · ${best.ms}ms · ${best.name.take(28)}"
                  else "当前通道：没有可用出口 —— 港澳台频道暂时不显示")
        if (r.isNotEmpty()) {
            sb.append("\n\n可用出口明细：\n")
            // Shows at most the last eight entries. With 12 results, entries 5 to 12 appear, and
            // each name is cut to 26 characters.
            r.takeLast(8).forEach { sb.append("  ").append(it.country).append("  ").append(it.ms).append("ms  ").append(it.name.take(26)).append("\n") }
        }
        status.text = sb.toString()
    }

    private fun runTest() {
        testing = true
        status.text = "正在逐个节点实测…（几十秒，别退出这个页面）"
        // The test takes tens of seconds, so it runs off the main thread and posts its result back
        // with runOnUiThread.
        Thread {
            val r = NodeLab.testAll(this)
            runOnUiThread {
                testing = false
                val hk = r.count { it.country == "Hong Kong" }
                val tw = r.count { it.country == "Taiwan" }
                val mo = r.count { it.country == "Macau" }
                // The message depends only on the three regions, so a result holding only other
                // countries still reports that none are usable.
                render(
                    if (hk + tw + mo == 0) "测完：这条网络一个港台出口都用不了，换网络或填自己的节点"
                    else "测完：$hk 个 HK / $tw 个 TW / $mo 个澳 可用，港澳台频道已开放"
                )
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
