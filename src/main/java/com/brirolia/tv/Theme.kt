/*
 * Stores the night/day skin in the tv_prefs preferences and applies it app-wide through
 * AppCompatDelegate. setDay saves the choice and applies it at once.
 */
package com.brirolia.tv

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

// 日夜皮肤：skin 键存 night/day
object Theme {

    /**
     * A missing key reads as night.
     */
    fun mode(ctx: Context): String =
        ctx.getSharedPreferences("tv_prefs", Context.MODE_PRIVATE).getString("skin", "night") ?: "night"

    /**
     * Any stored value other than day counts as night.
     */
    fun isDay(ctx: Context): Boolean = mode(ctx) == "day"

    fun apply(ctx: Context) {
        // 全局应用日夜模式
        AppCompatDelegate.setDefaultNightMode(
            if (isDay(ctx)) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
        )
    }

    fun setDay(ctx: Context, day: Boolean) {
        ctx.getSharedPreferences("tv_prefs", Context.MODE_PRIVATE).edit()
            .putString("skin", if (day) "day" else "night").apply()
        // The edit's apply() updates the in-memory value immediately, so mode() already sees the
        // new skin here.
        apply(ctx)
    }
}
