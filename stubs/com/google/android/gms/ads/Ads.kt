// Stand-in for the Google Mobile Ads SDK: the ad service can't be had here. No network, no ad content:
// the banner is a plain grey area that remembers the request it was given.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
    var appId: String? = null
        private set

    /**
     * This only records the id for the tests to read, while the real initialize starts the SDK.
     */
    fun initialize(context: Context, applicationCode: String) {
        appId = applicationCode
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var request: AdRequest? = null
        private set

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    /**
     * The id and size are never checked here, unlike the real AdView, which throws when loadAd
     * comes before the ad size and unit id are set.
     */
    fun loadAd(adRequest: AdRequest) {
        request = adRequest
    }
}
