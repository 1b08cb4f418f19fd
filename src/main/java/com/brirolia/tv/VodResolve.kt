/*
 * Passes epAlt(i, pick) to VodRepo.resolve and returns its string.
 */
package com.brirolia.tv

suspend fun PlayerActivity.resolveVod(i: Int, pick: Int): String = VodRepo.resolve(epAlt(i, pick))
