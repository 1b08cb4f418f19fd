/*
 * Lets Kotlin Grouping operations such as eachCount bucket channels by their group string.
 */
package com.brirolia.tv

import kotlin.collections.Grouping

class ChannelGrouping(private val source: Iterable<Channel>) : Grouping<Channel, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: Channel) = element.group
}
