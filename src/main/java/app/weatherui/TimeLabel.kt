/*
 * Shows the moment's local time in a large text field. The field is refreshed on moment changes
 * and on each tick of a TimeTicker, which runs only while the label is on stage.
 */
package app.weatherui

import app.ui.common.TimeTicker
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import text.TextFactory
import text.TextField
import timeformat.DateFormatter
import timeformat.TimeFormatHolder
import ui.Container

/**
 * The clock: the moment's local time, which a minute ticker moves on while the moment is live.
 */
class TimeLabel(private val moment: Moment) : Container() {
    private val ticker = TimeTicker()
    private var field: TextField? = null

    /**
     * One listener serves both the moment and the ticker. It runs through threadController and is
     * skipped once the label is disposed.
     */
    private val changeListener = EventListener<Any?> { threadController.post { if (!isDisposed) update() } }

    override fun doInit() {
        val field = TextFactory.create(requireStage().uiManager.getTheme().textStyles.large)
        this.field = field
        addChild(field)
        update()
    }

    /**
     * Shows the moment's time, hours and minutes.
     */
    fun update() {
        val field = field ?: return
        field.setText(DateFormatter.formatTime(TimeFormatHolder.getTimeFormat(), moment.getLocalTimeMs(), false, true, false))
        field.validate()
        // Sizes the label to the new text on every update, because the text's width changes with
        // the time.
        applySize(field.width, field.height, true)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.onChange.add(changeListener)
        ticker.tickEvent.add(changeListener)
        ticker.start()
        update()
    }

    override fun doStageRemoved() {
        moment.onChange.remove(changeListener)
        ticker.tickEvent.remove(changeListener)
        // Stopping the ticker off stage ends the ticks until the next doStageAdded starts it
        // again.
        ticker.stop()
        super.doStageRemoved()
    }
}
