/*
 * Extends DefaultRenderersFactory, changing only one setting: decoder fallback is turned on at
 * construction.
 */
package com.brirolia.tv

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory

/** 播放器渲染器：解码器初始化失败时自动换下一个解码器。 */
@UnstableApi
class GokeRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    init {
        setEnableDecoderFallback(true)
    }
}
