/*
 * Fetches page pg of a VOD category from VodRepo for paging.
 */
package com.brirolia.tv

import android.content.Context

suspend fun loadMoreCategory(context: Context, cat: String, pg: Int) = VodRepo.category(context, cat, pg)
