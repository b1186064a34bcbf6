/*
 * Shows one weather icon frame taken from subTextures by index. For precipitation frames other
 * than thunderstorm, a cloud sprite is layered on top, and both sprites fade by precipitation
 * chance. updateFromWeather picks the frame through WeatherStage's icon picker, then sets the
 * chance, or NaN when there is no precipitation; setIntensity swaps the frame by intensity. Both
 * sprites are created lazily and then reused through setRegion.
 */
package weather.ui

import ui.Container
import app.weather.WeatherStage
import logging.Logger
import rs.lib.mp.pixi.PointMapper
import rs.lib.mp.pixi.TextureImage
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherIconView(private val subTextures: Array<PointMapper>) : Container() {
    @JvmField
    var frameIndex = -1
    private var timeMillis: Long = 0

    private var iconSprite: TextureImage? = null
    private var cloudSprite: TextureImage? = null
    private var precipitationChance = Float.Companion.NaN

    /**
     * UNSUPPORTED or −1 hides the view but leaves frameIndex unchanged, so showing that same frame
     * again later only makes it visible. Any other index must be valid for subTextures.
     */
    private fun showFrame(index: Int) {
        // Repeating the current frame while it shows changes nothing.
        if (frameIndex == index && isVisible) return
        val visible = index != WeatherIcon.UNSUPPORTED && index != -1
        this.setVisible(visible)
        if (!visible) return

        if (frameIndex == index) return
        frameIndex = index

        val region = subTextures[index]
        var sprite = iconSprite
        if (sprite == null) {
            sprite = TextureImage(region)
            sprite.setBlendMode(2)
            this.addChild(sprite)
            iconSprite = sprite
        } else {
            sprite.setRegion(region)
        }
        // Resets any fade left by an earlier frame. For precipitation frames,
        // updatePrecipitationAlpha below fades it again.
        sprite.setAlpha(1f)
        var cloudSprite: TextureImage? = null
        // Thunderstorm counts as precipitation but gets no cloud sprite.
        if (WeatherIcon.isPrecipitation(index) && index != WeatherIcon.THUNDERSTORM) {
            cloudSprite = this.cloudSprite
            if (cloudSprite == null) {
                cloudSprite = TextureImage(subTextures[WeatherIcon.PRECIPITATION_CLOUD])
                cloudSprite.setBlendMode(2)
                this.addChild(cloudSprite)
                this.cloudSprite = cloudSprite
            }
            cloudSprite.setRegion(subTextures[WeatherIcon.PRECIPITATION_CLOUD])
            cloudSprite.setVisible(true)
            updatePrecipitationAlpha()
        } else {
            this.cloudSprite?.setVisible(false)
        }
        // The view's size follows the icon sprite only.
        this.setSize(sprite.width, sprite.height)
    }

    private fun updatePrecipitationAlpha() {
        val alpha = WeatherIcon.computePrecipitationChanceAlpha(precipitationChance)
        iconSprite?.setAlpha(alpha)
        cloudSprite?.setAlpha(alpha)
    }


    fun getTimeMillis(): Long {
        return this.timeMillis
    }

    fun getPrecipitationChance(): Float {
        return precipitationChance
    }

    val precipitationIntensity: String
        get() = WeatherIcon.findPrecipitationIntensity(frameIndex)

    fun updateFromWeather(weather: MomentWeather, isWorld: Boolean) {
        val weatherStage = WeatherStage.Companion.getInstance()
        val index = weatherStage.iconPicker.pickForDayTime(weather, isWorld)
        showFrame(index)
        setPrecipitationChance(
            if (weather.sky.precipitation.have()) weather.sky.precipitation.probability else Float.NaN
        )
    }

    /**
     * Zero is stored anyway but logged together with an exception.
     */
    fun setTimeMillis(value: Long) {
        this.timeMillis = value
        if (value == 0L) {
            val exception = IllegalStateException("value is 0")
            Logger.d(exception)
        }
    }

    /**
     * With Float's IEEE comparison NaN never equals NaN, so setting NaN repeatedly reapplies the
     * alpha each time.
     */
    fun setPrecipitationChance(value: Float) {
        if (this.precipitationChance == value) return
        this.precipitationChance = value
        updatePrecipitationAlpha()
    }

    fun setIntensity(value: String) {
        // The new frame is derived from the current frameIndex.
        showFrame(WeatherIcon.pickFrameIndexForIntensity(frameIndex, value))
    }

    companion object {
    }
}
