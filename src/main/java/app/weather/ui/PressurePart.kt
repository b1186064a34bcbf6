/*
 * Shows a localized pressure line with an optional trend arrow. attach builds the row once: a text
 * field 200 scaled units wide and an arrow, placed 7.5 scaled units apart. refresh decides
 * visibility, text, arrow angle and arrow tint from the moment weather. It stores the tint in
 * textColor and textAlpha, which applyColors puts on the arrow, while the text always takes the
 * owner's colors.
 */
package app.weather.ui

import app.weather.WeatherStage
import layout.HorizontalLayout
import p5.Log
import i18n.Localization
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutContainer
import text.TextField
import text.TextFactory
import yo.lib.mp.model.weather.WeatherUtil
import app.weatherui.ArrowActor
import kotlin.math.PI
import kotlin.math.abs

class PressurePart : BaseWeatherPanel() {
    private lateinit var container: LayoutContainer
    private lateinit var textView: TextField
    private lateinit var arrow: ArrowActor
    /**
     * Tint and alpha factor used for the arrow only. refresh overwrites both each time before
     * applyColors reads them.
     */
    private var textColor = 0xffffff
    private var textAlpha = 1f
    private var initialized = false
    
    
    private fun applyColors() {
        textView.setMultColor(owner.getTextColor())
        textView.alpha = (owner.getTextAlpha())
        arrow.getImage().setColor(textColor)
        // The arrow's alpha is the stored factor times the owner alpha. A strong trend at owner
        // alpha 0.8 gives 0.7 * 0.8 = 0.56.
        arrow.getImage().alpha = (textAlpha * owner.getTextAlpha())
    }

    override fun attach() {
        if (initialized) return
        initialized = true
        val scale = Stage.getInstance().getUiManager().getScale()
        val layout = HorizontalLayout()
        layout.setGap(7.5f * scale)
        container = LayoutContainer(layout)
        textView = TextFactory.create(owner.getTextStyle())
        textView.align = 0
        textView.setWidth(200 * scale)
        container.addChild(textView)
        val arrowTexture = WeatherStage.getInstance().getAtlas().createImage("arrow1")
        arrowTexture.setBlendMode(2)
        arrow = ArrowActor(arrowTexture)
        arrow.setAngle((30 * PI / 180).toFloat())
        container.addChild(arrow)
    }

    override fun detach() {
    }

    override fun getDisplay(): DisplayObject = container

    override fun updateStyle() {
        applyColors()
    }

    override fun refresh() {
        val stage: WeatherStage = WeatherStage.getInstance()
        val contentController = stage.getContentController()
        val weather = owner.momentModel.weather
        val pressure = weather.pressure
        val title = Localization.get("Pressure")

        var have = weather.have
        textColor = owner.getTextColor()
        textAlpha = owner.getTextAlpha()
        var text = ""
        var haveTrend = have
        var error: String? = null
        if (have) {
            error = pressure.error
            // In both branches the trend arrow is hidden. The value formatting below is also
            // skipped, because error stays non-null.
            if (error != null) {
                // Some errors hide the whole row, others are shown as text
                if (contentController.isSilentError(error)) {
                    have = false
                } else {
                    text = contentController.formatError(title, error)
                }
                haveTrend = false
            }
        }
        container.setVisible(have)
        if (!have) return


        if (error == null) {
            text = title + " " + WeatherUtil.formatPressureValue(weather)
            // Reset to full strength so that only a strong trend dims the arrow. A NaN trend hides
            // the arrow instead of turning it.
            textAlpha = 1f
            var trend = WeatherUtil.selectTrend(weather)
            if (!java.lang.Float.isNaN(trend)) {
                val color = colorForTrend(trend)
                if (color != -1) {
                    textColor = color
                    textAlpha = 0.7F
                }
                arrow.setAngle((trendToAngle(trend) * PI / 180).toFloat())
            }
            else {
                haveTrend = false
            }
        }
        textView.setText(text)
        container.invalidate()
        arrow.setVisible(haveTrend)
        applyColors()
    }

    /**
     * Returns a red tint only when the magnitude exceeds 2/3, for example -0.8. Otherwise it
     * returns -1, which refresh reads as keeping the owner's color.
     */
    private fun colorForTrend(trend: Float): Int {
        var d = abs(trend)
        return if (d > 2f / 3f) {
            0xfc5052
        } else {
            -1
        }
    }

    companion object {
        /**
         * Maps a trend to degrees in three steps by magnitude: above 2/3 gives 70, above 0.7/3
         * (about 0.233) gives 25, and anything else gives 0. A positive trend negates the value,
         * then 90 is subtracted. So 1.0 gives -160, -0.5 gives -65 and 0.1 gives -90. NaN is
         * logged and returned as NaN.
         */
        fun trendToAngle(trend: Float): Float {
            if (java.lang.Float.isNaN(trend)) {
                Log.error("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            var d = abs(trend)
            var angle = if (d > 2f / 3f) {
                70f
            } else if (d > 0.7f / 3) {
                25f
            } else {
                0f
            }
            if (trend > 0) angle = -angle
            return angle - 90f
        }
    }
}
