/*
 * Loads the source list through SourceRepo using the given context.
 */
package com.brirolia.tv

import android.content.Context

suspend fun loadSources(context: Context) = SourceRepo.load(context)
