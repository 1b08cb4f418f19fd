/*
 * Holds one channel's display name, group, candidate stream URLs and proxy flag.
 */
package com.brirolia.tv

data class Channel(
    val name: String,
    val group: String,
    val urls: List<String>,
    val needsProxy: Boolean = false,
)
