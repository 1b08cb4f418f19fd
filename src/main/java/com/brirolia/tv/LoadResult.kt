/*
 * Holds a loaded channel list, an accompanying note, and whether it came from cache.
 */
package com.brirolia.tv

class LoadResult(val channels: List<Channel>, val note: String, val fromCache: Boolean)
