package app.ad.banner

import ads.AdListener
import ads.DisplayObject
import core.MpContext
import p5.Platform
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.YoAdvertisingAccess

/**
 * The home window's banner: requests a banner of the current provider from the installed ad
 * network, as wide as the window, and tells the base controller how the request ended. While no
 * ad shows, the stub shows its title and subtitle.
 */
class WindowBannerController : BannerController(MpContext()) {
    private var banner: DisplayObject? = null

    var stubTitle = ""
        private set
    var stubSubTitle = ""
        private set
    var isStubShown = false
        private set

    /**
     * The banner of the last request, a stand-in while none was made.
     */
    override fun doGetBanner(): DisplayObject = banner ?: DisplayObject(adaptiveBannerSize)

    /**
     * The window's width in density-independent pixels.
     */
    override fun doGetWindowWidth(): Int = Platform.context?.resources?.configuration?.screenWidthDp ?: 0

    override fun doUpdateBanner() {
    }

    override fun doUpdateStub(title: String, subTitle: String) {
        stubTitle = title
        stubSubTitle = subTitle
    }

    /**
     * Answers to an earlier request, whose banner was replaced or deleted since, are ignored.
     */
    override fun doLoadBanner() {
        isLoading = true
        val network = checkNotNull(YoAdvertisingAccess.primaryAdvertising)
        var requested: DisplayObject? = null
        requested = network.loadBanner(currentAdProvider, adaptiveBannerSize, object : AdListener() {
            override fun onAdLoaded() {
                if (banner === requested) adLoaded()
            }

            override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
                if (banner === requested) adFailedToLoad()
            }
        })
        banner = requested
    }

    override fun doDeleteBanner() {
        banner = null
    }

    /**
     * The network's banner has no state of its own to pause or resume.
     */
    override fun doPause() {
    }

    override fun doResume() {
    }

    override fun doStubVisibleChange(value: Boolean) {
        isStubShown = value
    }

    override fun doUpdateBannerContainerHeight(value: Int) {
    }
}
