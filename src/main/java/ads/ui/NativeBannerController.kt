/*
 * Manages native ad slots keyed by a string id, where each id ties a bound view to entries in the
 * ads and adObjects maps. bindView stores the view and either starts loading or renders an
 * existing ad object. Whether adObjects holds an entry for an id decides if the slot shows its ad
 * container or its "no ads" section. stopAll and dispose walk every bound id, and logging happens
 * only when debugging is enabled, prefixed with the tag.
 */
package ads.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import f3.f0_2
import androidx.core.view.isVisible

import admodel.NativeAdModel

import logging.Logger

import math.MatrixUtils

import yo.app.R

import screens.Image

import yo.lib.mp.model.YoModel

import i18n.Localization

import device.ResolutionSuffixes

class NativeBannerController(private val enabled: Boolean) {
    private var stopped = false
    private val views = HashMap<String, View>()
    private val ads = HashMap<String, Any>()
    private val adObjects = HashMap<String, Any>()
    private var debugLogging = false
    private var tag = ""

    /**
     * Runs ResolutionSuffixes.init() and then returns null in every case, so loadAd gets no ad
     * model from here.
     */
    private fun getNativeAdOrNull(): NativeAdModel? {
        ResolutionSuffixes.init()
        return null
    }

    /**
     * check throws IllegalStateException when ads cannot be requested, which is why start tests
     * canRequestAds first; checkNotNull needs bindView to have stored a view for this id.
     */
    private fun loadAd(id: String) {
        check(YoModel.ad.canRequestAds)
        log("loadAd: $id")
        f0_2.a(ads[id])
        val view = checkNotNull(views[id])
        getNativeAdOrNull()

        val context = view.context
        val utils = MatrixUtils(context)
        // no ad loader is built, so loading always ends with an exception
        throw NullPointerException()
    }

    private fun log(message: String) {
        if (debugLogging) {
            Logger.log("NativeBannerViewController($tag)", message)
        }
    }

    /**
     * One listener instance is shared by every slot, so repeated updateVisibility calls set the
     * same object again.
     */
    private val noAdsClickListener = View.OnClickListener { onNoAdsClick(it) }

    /**
     * The screen opens only when canUnlockForPeople is false; otherwise a click just logs.
     */
    private fun onNoAdsClick(view: View) {
        log("onNoAdsClick")
        if (!YoModel.licenseManager.canUnlockForPeople) {
            val context = view.context
            val intent = Image.createIntent(context, 0, false, false)
            view.context.startActivity(intent)
        }
    }

    private fun renderAd(id: String) {
        log("renderAd: $id")
        val view = checkNotNull(views[id])
        val adContainer: ViewGroup = view.findViewById(R.id.ad_container)
        f0_2.a(adObjects[id])
        this.updateVisibility(id)
    }

    /**
     * The safe-call chain makes this a no-op when the view or either child view is missing.
     */
    private fun updateNoAdsLabel(id: String) {
        views[id]?.findViewById<View>(R.id.no_ads_section)?.findViewById<TextView>(R.id.no_ads_text)?.let {
            it.text = Localization.get("Remove ads")
            if (YoModel.licenseManager.canUnlockForPeople)
                it.text = Localization.get("Advertising")
        }
    }

    /**
     * With no adObjects entry for an id, hasAd is false, so no_ads_section is shown and
     * ad_container is hidden; if no view is bound yet, it returns before touching any view.
     */
    private fun updateVisibility(id: String) {
        val hasAd = adObjects[id] != null
        val view = views[id] ?: return
        log("update: $id")
        view.findViewById<ViewGroup>(R.id.no_ads_section).apply {
            isVisible = !hasAd
            setOnClickListener(noAdsClickListener)
        }

        if (!hasAd)
            updateNoAdsLabel(id)

        view.findViewById<ViewGroup>(R.id.ad_container).isVisible = hasAd
    }

    fun bindView(id: String, view: View) {
        log("bindView: $id, $view")
        views[id] = view
        if (!adObjects.containsKey(id)) {
            start(id)
        } else {
            renderAd(id)
        }
    }


    /**
     * stopAll runs before views is cleared because it takes its ids from views.
     */
    fun dispose() {
        log("dispose")
        stopAll()

        views.clear()
        ads.clear()
        adObjects.clear()
    }

    fun setDebugEnabled(enabled: Boolean) {
        debugLogging = enabled
    }

    fun setTag(value: String) {
        tag = value
    }

    fun start(id: String) {
        log("start: $id")
        stopped = false
        updateVisibility(id)

        if (YoModel.ad.canRequestAds) {
            loadAd(id)
        }
    }

    /**
     * The adObjects entry is not removed here, so the visibility update still reflects whatever
     * that map holds.
     */
    fun stop(id: String) {
        log("stop: $id")
        f0_2.a(adObjects[id])

        updateVisibility(id)
        stopped = true
    }

    fun stopAll() {
        // Copies the keys first so the loop works on a fixed snapshot of the bound ids.
        val ids = views.keys.toList()
        log("stopAll: ${ids.size}")
        ids.forEach { stop(it) }
        stopped = true
    }

    companion object {
    }
}
