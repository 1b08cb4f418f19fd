/*
 * Converts each palette name to a colour int with ContextCompat.getColor. Nothing is cached, so
 * every call reads the resource through the given context and follows whatever resources that
 * context's configuration selects.
 */
package com.brirolia.tv

// Resolve the palette colours to colour ints.
object Palette {
    fun bg(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.bg)
    fun card(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.card)
    /**
     * In MainActivity, the text colour of selected chips.
     */
    fun gold(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.gold)
    fun goldDim(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.gold_dim)
    fun goldFill(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.gold_fill)
    fun text(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.text)
    fun textSoft(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.text_soft)
    fun muted(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.muted)
    /**
     * In MainActivity, the text colour of focused chips, drawn over a gold background.
     */
    fun onGold(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.on_gold)
    fun onGoldDim(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.on_gold_dim)
    fun onGoldMute(c: android.content.Context) = androidx.core.content.ContextCompat.getColor(c, R.color.on_gold_mute)
}
