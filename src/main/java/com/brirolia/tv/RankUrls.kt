package com.brirolia.tv

/** 对当前线路列表重新测速排序 */
suspend fun PlayerActivity.rankUrls() = LineRanker.rankDetailed(urls)
