package com.brirolia.tv

import android.content.Context

/** 判断节点自动测速是否到期。 */
suspend fun autoTestDue(context: Context): Boolean = NodeLab.autoTestDue(context)
