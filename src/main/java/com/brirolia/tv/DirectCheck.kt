/*
 * Asks DirectProbe whether the URL is ok, passing 3000 along.
 */
package com.brirolia.tv

suspend fun directOk(url: String): Boolean = DirectProbe.ok(url, 3000)
