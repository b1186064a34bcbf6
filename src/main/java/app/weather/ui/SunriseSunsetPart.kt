/*
 * Shows sunrise and sunset times side by side, each as an icon plus a text field inside a label
 * item. attach builds the row once behind a flag and detach keeps it, so attach must precede any
 * call that reaches the late-initialized fields. refresh formats both times with the current time
 * format, then reapplies the owner's color and alpha to both labels.
 */
package app.weather.ui

import app.weather.WeatherStage
import timeformat.DateFormatter
import timeformat.TimeFormatHolder
import layout.HorizontalLayout
import i18n.Localization
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.LabelItem
import text.TextField
import text.TextFactory

class SunriseSunsetPart : BaseWeatherPanel() {
    private lateinit var container: LayoutContainer
    private var initialized = false
    private lateinit var sunriseLabel: LabelItem
    private lateinit var sunsetLabel: LabelItem

    private fun updateColors() {
        val color = owner.getTextColor()
        val alpha = owner.getTextAlpha()
        sunriseLabel.setColorLight(color)
        sunriseLabel.alpha = (alpha)
        sunsetLabel.setColorLight(color)
        sunsetLabel.alpha = (alpha)
    }

    override fun attach() {
        if (initialized) {
            return
        }

        initialized = true
        
        val scale = Stage.getInstance().getUiManager().getScale()
        val layout = HorizontalLayout()
        // All sizes scale with the UI: 10 units between the two items, 4 inside each, and 75 for
        // each text field. At scale 2, each field is 150 wide.
        layout.setGap(10 * scale)
        container = LayoutContainer(layout)

        val gap = 4 * scale
        val labelWidth = 75 * scale
        
        val sunriseTextView: TextField = TextFactory.create(owner.getTextStyle())
        sunriseTextView.align = 0
        sunriseTextView.setWidth(labelWidth)
        var sunriseIcon = WeatherStage.getInstance().getAtlas().createImage("sunrise")
        sunriseLabel = LabelItem(sunriseIcon, sunriseTextView)
        container.addChild(sunriseLabel)
        sunriseLabel.setGap(gap)
        // The cast relies on LabelItem exposing a HorizontalLayout; any other layout type would
        // throw ClassCastException here.
        var sunriseRow = sunriseLabel.getLayout() as HorizontalLayout
        sunriseRow.setVerticalAlign(2)

        val sunsetTextView: TextField = TextFactory.create(owner.getTextStyle())
        sunsetTextView.align = 0
        sunsetTextView.setWidth(labelWidth)
        var sunsetIcon = WeatherStage.getInstance().getAtlas().createImage("sunset")
        sunsetLabel = LabelItem(sunsetIcon, sunsetTextView)
        container.addChild(sunsetLabel)
        sunsetLabel.setGap(gap)
        var sunsetSetRow = sunsetLabel.getLayout() as HorizontalLayout
        sunsetSetRow.setVerticalAlign(2)
    }

    override fun detach() {
    }

    override fun getDisplay(): DisplayObject = container

    override fun updateStyle() {
        updateColors()
    }

    override fun refresh() {
        val sunriseTime = owner.momentModel.day.getSunRiseSetTime().getRiseTime()
        // A time of 0 is treated as no event. It shows the localized Absent word in lowercase
        // instead of a clock time.
        val sunriseText = if (sunriseTime != 0L) DateFormatter.formatTime(TimeFormatHolder.getTimeFormat(), sunriseTime, false, true, false) else Localization.get("Absent").lowercase()
        sunriseLabel.setText(sunriseText)
        val sunsetTime = owner.momentModel.day.getSunRiseSetTime().getSetTime()
        val sunsetText = if (sunsetTime != 0L) DateFormatter.formatTime(TimeFormatHolder.getTimeFormat(), sunsetTime, false, true, false) else Localization.get("Absent").lowercase()
        sunsetLabel.setText(sunsetText)
        // The container is invalidated so its layout is redone for the new texts.
        container.invalidate()
        updateColors()
    }

}
