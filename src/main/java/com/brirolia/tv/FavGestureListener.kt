/*
 * The armed flag lives in a BooleanRef supplied by the caller, so any code holding the same ref
 * sees it change, and a faded item stays armed until a single tap clears it.
 */
package com.brirolia.tv

import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** 双击使收藏项进入待选状态（变暗），单击取消待选或播放，长按在未待选时打开编辑器。 */
class FavGestureListener(
    private val armed: Ref.BooleanRef,
    private val view: TextView,
    private val activity: MainActivity,
    private val fav: Favorites.Fav
) : GestureDetector.SimpleOnGestureListener() {

    /**
     * A confirmed single tap only fires when no second tap follows, so a double tap never also
     * starts playback.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        if (armed.element) {
            armed.element = false
            view.alpha = 1f
        } else {
            activity.playFav(fav)
        }
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        armed.element = true
        view.alpha = 0.4f
        // The vibration confirms arming, since fading alone is easy to miss.
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        // While armed, a long press does nothing, so an armed item never opens the editor.
        if (!armed.element) activity.openEditor()
    }
}
