package com.brirolia.tv

import android.content.Context

/** 测速全部节点。 */
suspend fun testAllFast(context: Context) = NodeLab.testAllFast(context)
