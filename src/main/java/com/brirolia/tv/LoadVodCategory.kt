/*
 * Fetches the first VOD category page; later pages go through loadMoreCategory.
 */
package com.brirolia.tv

import android.content.Context

suspend fun loadVodCategory(context: Context, cat: String) = VodRepo.category(context, cat, 1)
