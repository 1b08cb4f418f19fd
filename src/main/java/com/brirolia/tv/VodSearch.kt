package com.brirolia.tv

import android.content.Context

/**
 * Searches VOD content for the keyword kw through VodRepo.
 */
suspend fun vodSearch(context: Context, kw: String) = VodRepo.search(context, kw)
