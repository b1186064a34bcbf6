/*
 * Sets its label, on each layout, to the moment model's local time, formatted in the chosen time
 * format.
 */
package app.phone

import timeformat.DateFormatter
import timeformat.TimeFormatHolder
import ui.Clip

/**
 * Shows the moment the screen shows, when it is not now.
 */
class MomentLabel : Clip() {
    init {
        name = "message-label"
    }

    override fun doLayout() {
        // The owner must be a PhoneScreen, or the cast throws ClassCastException.
        val moment = (getOwner() as PhoneScreen).getApp().getMomentModel().moment
        requireLabel().setText(DateFormatter.formatTime(TimeFormatHolder.getTimeFormat(), moment.getLocalTimeMs(), true, false, false))
        super.doLayout()
    }
}
