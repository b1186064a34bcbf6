package app.weatherui

import c7.Ticker
import core.RsAppMpProvider
import landscape.LandscapeContext

/**
 * TEMPORARY: the landscape's engine as the sparks read it (its ticker, the app loop's), until the
 * landscape framework gives LandscapeContext its engine member (issue 9), which then takes
 * precedence over this extension; delete this file then.
 */
val LandscapeContext.engine: PendingLandscapeEngine get() = PendingLandscapeEngine

object PendingLandscapeEngine {
    val ticker: Ticker get() = RsAppMpProvider.getAppLoop().ticker
}
