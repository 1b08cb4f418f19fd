/*
 * Lets a PlayerActivity get NodeLab's Exit, or null, from ensureKernel.
 */
package com.brirolia.tv

suspend fun PlayerActivity.ensureExit(): NodeLab.Exit? = NodeLab.ensureKernel(this)
