/*
 * Shows Channel items as RecyclerView rows: a 1-based number, the name, the group and the route
 * count. Tapping a row passes its channel to onClick. Text colours follow focus: the focus
 * listener and every bind both call applyFocusColors. submit replaces the whole list and redraws
 * every row.
 */
package com.brirolia.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
    private var items: List<Channel>,
    private val onClick: (Channel) -> Unit,
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    class VH(val view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val sub: TextView = view.findViewById(R.id.sub)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        // The listener captures this holder, so each recycled view recolours its own TextViews.
        val vh = VH(v)
        // 焦点变化时切换文字颜色
        v.setOnFocusChangeListener { _, hasFocus ->
            applyFocusColors(vh, hasFocus)
        }
        return vh
    }

    /**
     * Focused rows use the Palette on-gold colours, and unfocused rows use the text and muted
     * resource colours.
     */
    private fun applyFocusColors(holder: VH, focused: Boolean) {
        val ctx = holder.view.context
        holder.name.setTextColor(if (focused) Palette.onGold(ctx) else ContextCompat.getColor(ctx, R.color.text))
        holder.sub.setTextColor(if (focused) Palette.onGoldDim(ctx) else ContextCompat.getColor(ctx, R.color.muted))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        holder.name.text = "${position + 1}　${ch.name}"
        holder.sub.text = "${ch.group} · ${ch.urls.size} 条线路"
        // Colours are reapplied on bind because a recycled view may still carry the colours of its
        // previous focus state.
        applyFocusColors(holder, holder.itemView.isFocused)
        // The listener is replaced on every bind, so a click always reports the channel currently
        // shown.
        holder.view.setOnClickListener { onClick(ch) }
    }

    override fun getItemCount(): Int = items.size

    fun submit(list: List<Channel>) {
        items = list
        notifyDataSetChanged()
    }
}
