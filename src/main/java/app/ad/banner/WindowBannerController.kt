/*
 * Bridges the shared banner controller to Android views. The base class drives requests, stub text
 * and stub visibility through the do* hooks, and this class turns them into network calls and
 * changes in the bound view. State set before bindView waits in fields and is applied once a view
 * arrives. Each load records the banner the network returned, and the load's callbacks act only
 * while that banner is still the current one.
 */
package app.ad.banner

import ads.AdListener
import ads.DisplayObject
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import core.MpContext
import p5.Platform
import screens.Image
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.YoAdvertisingAccess

/**
 * The home window's banner: requests a banner of the current provider from the installed ad
 * network, as wide as the window, and tells the base controller how the request ended. While no
 * ad shows, the stub shows its title and subtitle. Both show in the window's banner area once
 * [bindView] gives it.
 */
class WindowBannerController : BannerController(MpContext()) {
    /**
     * The banner of the current request: doLoadBanner replaces it and doDeleteBanner clears it.
     */
    private var banner: DisplayObject? = null
    private var view: View? = null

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
        updateStubView()
    }

    /**
     * The banner area (`R.id.banner`): the loaded ad goes into its `ad_container`, the stub is its
     * `no_ads_section`; a tap on the stub opens the purchase screen, as the native slot's does.
     */
    fun bindView(view: View) {
        this.view = view
        view.findViewById<View>(R.id.no_ads_section).setOnClickListener { onStubClick(it) }
        updateStubView()
    }

    private fun updateStubView() {
        val view = view ?: return
        view.findViewById<TextView>(R.id.no_ads_text).text = stubTitle
        // An empty subtitle hides its line rather than leaving a blank one.
        view.findViewById<TextView>(R.id.no_ads_subtext).apply {
            text = stubSubTitle
            isVisible = stubSubTitle.isNotEmpty()
        }
        view.findViewById<View>(R.id.no_ads_section).isVisible = isStubShown
    }

    /**
     * Not while people can unlock: the stub then tells of advertising.
     */
    private fun onStubClick(view: View) {
        if (YoModel.licenseManager.canUnlockForPeople) return
        view.context.startActivity(Image.createIntent(view.context, 0, false, false))
    }

    private fun showAd(ad: DisplayObject?) {
        // Does nothing until a view is bound. The container is always emptied first, so at most
        // one ad view shows, and null leaves the container empty.
        val container = view?.findViewById<ViewGroup>(R.id.ad_container) ?: return
        container.removeAllViews()
        if (ad != null) container.addView(ad.createView(container.context))
    }

    /**
     * Answers to an earlier request, whose banner was replaced or deleted since, are ignored.
     * Nothing is requested while paused: the resume asks again.
     */
    override fun doLoadBanner() {
        if (isPaused) return
        isLoading = true
        // Throws IllegalStateException when no primary network is installed.
        val network = checkNotNull(YoAdvertisingAccess.primaryAdvertising)
        var requested: DisplayObject? = null
        requested = network.loadBanner(currentAdProvider, adaptiveBannerSize, object : AdListener() {
            override fun onAdLoaded() {
                // Compares the field with this request's banner by identity. A later load or a
                // delete has changed the field by the time a stale answer arrives.
                if (banner !== requested) return
                adLoaded()
                showAd(requested)
            }

            override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
                if (banner === requested) adFailedToLoad()
            }
        })
        banner = requested
    }

    override fun doDeleteBanner() {
        banner = null
        showAd(null)
    }

    /**
     * The network's banner has no state of its own to pause or resume.
     */
    override fun doPause() {
    }

    override fun doResume() {
    }

    override fun doStubVisibleChange(value: Boolean) {
        // Kept so that a view bound later shows the right visibility.
        isStubShown = value
        updateStubView()
    }

    override fun doUpdateBannerContainerHeight(value: Int) {
    }
}
