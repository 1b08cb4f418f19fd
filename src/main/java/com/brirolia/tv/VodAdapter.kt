/*
 * Lists VOD items in a RecyclerView. Each row gets a name, a subtitle joining metadata with a
 * short site label, a poster, a click callback and focus-driven text colors. submit swaps the
 * whole list and redraws every row.
 */
package com.brirolia.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// 影视单元适配
class VodAdapter(
    private var data: List<VodItem>,
    private val onClick: (VodItem) -> Unit
) : RecyclerView.Adapter<VodAdapter.VH>() {

    /**
     * Holds only the row view, so child views are looked up on every bind.
     */
    class VH(val item: View) : RecyclerView.ViewHolder(item)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_vod, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = data[position]
        holder.item.findViewById<TextView>(R.id.vodName).text = item.name
        // 副标题：类型/年份/地区/状态 · 源名
        holder.item.findViewById<TextView>(R.id.vodSub).text =
            listOf(item.type, item.year, item.area, item.remarks)
                .plus(siteLabel(item.site))
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
        val pic = holder.item.findViewById<ImageView>(R.id.vodPic)
        // Clearing the image stops a recycled row from showing the previous item's poster.
        if (item.pic.isNotEmpty()) ImgLoader.into(pic, item.pic, 160) else pic.setImageDrawable(null)
        holder.item.setOnClickListener { onClick(item) }
        // 聚焦态切换文字颜色
        holder.item.setOnFocusChangeListener { v, hasFocus ->
            val ctx = v.context
            v.findViewById<TextView>(R.id.vodName)
                .setTextColor(if (hasFocus) Palette.onGold(ctx) else Palette.text(ctx))
            v.findViewById<TextView>(R.id.vodSub)
                .setTextColor(if (hasFocus) Palette.onGoldDim(ctx) else Palette.muted(ctx))
        }
    }

    fun submit(newData: List<VodItem>) {
        data = newData
        // Full refresh with no diffing, so every visible row rebinds.
        notifyDataSetChanged()
    }

    companion object {
        // 源标签：host 去 www./api./cj. 取主域词
        fun siteLabel(host: String): String {
            if (host.isEmpty()) return ""
            var h = host.lowercase().substringBefore('/')
            for (p in listOf("api.", "www.", "cj.")) {
                if (h.startsWith(p)) {
                    h = h.removePrefix(p)
                    break
                }
            }
            // Each cut keeps the text before the first match, or the whole string if absent, so
            // "foo.cn" becomes "foo". If nothing is left, as with ".com", the raw host is
            // returned.
            h = h.substringBefore(".com").substringBefore(".cn").substringBefore(".net")
                .substringBefore(".vip").substringBefore(".top")
            return if (h.isEmpty()) host else "源:$h"
        }
    }
}
