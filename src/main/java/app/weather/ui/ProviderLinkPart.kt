/*
 * Shows the weather source as a flat, transparent button with an antenna icon, and opens the
 * weather link when tapped. The button is configured in init. attach adds the click listener and
 * applies the owner's button text style, and detach removes the listener. refresh sets the label,
 * icon and interactivity from the moment weather, and hides the button when weather is missing or
 * expired.
 */
package app.weather.ui

import app.weather.WeatherStage
import p5.Platform
import i18n.Localization
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureImage
import ui.Clip
import yo.lib.mp.model.weather.WeatherManager

class ProviderLinkPart : BaseWeatherPanel() {
    private var antennaIcon: TextureImage? = null
    private val button: Clip
    private val linkListener: EventListener<Clip>

    init {
        val scale = Stage.getInstance().getUiManager().getScale()
        button = Clip()
        button.name = ("RsButtonTransparent")
        button.initialize()
        button.setFlat(true)
        button.setLabelAlign(0)
        button.setPressedEffect("alpha")
        button.setHoverEffect("color")
        button.setGap(4 * scale)
        button.setBorderWidth(scale)
        button.setMinWidth(0f)
        button.setMinHeight(0f)
        // Keeps a 50-unit scaled hit area even though the minimum width and height are zero.
        button.minHitSize = (50 * scale)


        linkListener = object : EventListener<Clip> {
            override fun onEvent(value: Clip) {
                // Clicks are ignored while the owner is not interactive or when the weather
                // carries no link.
                if (!owner.isInteractive()) {
                    return
                }
                val link = owner.momentModel.weather.link ?: return
                val url = link.getUrl()
                Platform.getMainThreadController().post { Platform.openUrl(url) }
            }
        }
    }
    
    /**
     * Creates the atlas image on the first call and returns the cached one afterwards.
     */
    private fun getAntennaIcon(): TextureImage {
        var texture = antennaIcon
        if (texture == null) {
            val rsdTexture = WeatherStage.getInstance().getAtlas().createImage("antenna")
            rsdTexture.setBlendMode(2)
            texture = rsdTexture
            antennaIcon = texture
        }
        return texture
    }
    
    override fun attach() {
        val button = button
        button.onClick.add(linkListener)
        button.setTextStyle(owner.getButtonTextStyle())
    }

    override fun detach() {
        val button = button
        button.onClick.remove(linkListener)
    }

    override fun getDisplay(): DisplayObject = button

    override fun refresh() {
        val model = owner.momentModel
        val weather = model.weather
        // Throws IllegalStateException when no city info resolves, even if weather is absent.
        val info = checkNotNull(model.location.resolveCityInfo())
        val stationInfo = info.getStationInfo()
        val have = weather.have && !weather.isExpired()
        if (have) {
            val providerId = weather.providerId
            val url = weather.link?.getUrl()
            button.setInteractive(url != null)
            // The station name is used unless the weather is substituted. Otherwise the provider's
            // short name is used, and with neither, the localized Unknown label.
            val name = if (stationInfo != null && !weather.isSubstituted()) stationInfo.getName() else if (providerId != null) WeatherManager.getShortProviderName(providerId) else null
            val label = if (name != null) name else Localization.get("Unknown")
            button.getLabel().setText(label)
            val theTexture = getAntennaIcon()
            button.setIcon(theTexture)
            button.update()
        }
        button.setVisible(have)
    }

}
