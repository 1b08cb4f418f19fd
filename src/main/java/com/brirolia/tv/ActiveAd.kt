/*
 * Gets this device's code from AuthGate, then asks Boot for the matching ad.
 */
package com.brirolia.tv

import android.content.Context

/** 取对本机生效的广告。 */
suspend fun activeAd(context: Context): Boot.Ad? {
    return Boot.activeAd(AuthGate.deviceCode(context))
}
