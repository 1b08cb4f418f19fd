/*
 * A ScrollView whose height is capped at 72% of the screen height.
 */
package com.brirolia.tv

import android.content.Context
import android.view.View
import android.widget.ScrollView

/** 高度最多为屏幕高度的 72% */
class ScrollPanel(ctx: Context) : ScrollView(ctx) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST lets shorter content stay short, and a 1080-pixel screen caps the panel at 777
        // pixels.
        val maxH = (resources.displayMetrics.heightPixels * 0.72f).toInt()
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST))
    }
}
