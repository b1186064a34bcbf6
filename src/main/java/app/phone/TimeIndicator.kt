/*
 * Centres the screen's clock view, built over the moment model's moment, on a given x.
 */
package app.phone

import app.weatherui.TimeIndicator as TimeIndicatorView

/**
 * Places the screen's clock: its view centred on a point.
 */
class TimeIndicator(screen: PhoneScreen) {
    private val view = TimeIndicatorView(screen.getApp().getMomentModel().moment)

    fun getView(): TimeIndicatorView = view

    /**
     * Centres the view on [x] with its top at [y].
     */
    fun place(x: Int, y: Float) {
        // Validated first so the width is current. For x = 540 and a width of 121 the view lands
        // at x = 479.
        view.validate()
        view.x = (x - view.width / 2).toInt().toFloat()
        view.y = y
    }
}
