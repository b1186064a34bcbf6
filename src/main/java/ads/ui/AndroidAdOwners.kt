/*
 * Shows a preloaded interstitial or rewarded video of the shared ad owner classes over a given
 * Android activity, but only once the owner reports it loaded.
 */
package ads.ui

import android.app.Activity
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.RewardedVideoOwner

/**
 * The interstitial of the ad unit [id], shown over an Android activity.
 */
class AndroidInterstitialOwner(id: String) : InterstitialOwner(id) {
    fun show(activity: Activity) {
        // A call before loading finishes does nothing and asks for no load.
        if (isLoaded()) interstitial.show(activity)
    }
}

/**
 * The rewarded video of the ad unit [id], shown over an Android activity.
 */
class AndroidRewardedVideoOwner(id: String) : RewardedVideoOwner(id) {
    fun show(activity: Activity) {
        if (isLoaded()) interstitial.show(activity)
    }
}
