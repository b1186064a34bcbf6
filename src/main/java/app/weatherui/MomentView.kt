/*
 * Shows one text field, built in doInit, and rewrites it from the moment whenever the moment
 * changes or the view goes on stage.
 */
package app.weatherui

import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import text.TextFactory
import text.TextField
import timeformat.DateFormatter
import timeformat.TimeFormat
import timeformat.TimeFormatHolder
import ui.Container

/**
 * The day and time of a moment, e.g. "Mon 5 Feb 14:30"; it follows the moment's changes.
 */
class MomentView(private val moment: Moment) : Container() {
    private var field: TextField? = null
    /**
     * Runs through threadController and is skipped once the view is disposed, so a late change
     * never writes to the field after disposal.
     */
    private val changeListener = EventListener<Any?> { threadController.post { if (!isDisposed) update() } }

    init {
        name = "momentView"
    }

    override fun doInit() {
        val field = TextFactory.create(requireStage().uiManager.getTheme().textStyles.small)
        this.field = field
        addChild(field)
        update()
    }

    fun update() {
        // Returns without effect until doInit has created the field.
        val field = field ?: return
        val time = moment.getLocalTimeMs()
        field.setText(DateFormatter.format(DAY_FORMAT, time, false, false) + " " +
            DateFormatter.formatTime(TimeFormatHolder.getTimeFormat(), time, false, true, false))
        invalidate()
    }

    override fun doLayout() {
        val field = field ?: return
        field.validate()
        applySize(field.width, field.height, false)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.onChange.add(changeListener)
        // Catches up on changes made while the view was off stage, when the listener was removed.
        update()
    }

    override fun doStageRemoved() {
        moment.onChange.remove(changeListener)
        super.doStageRemoved()
    }

    companion object {
        private val DAY_FORMAT = TimeFormat("EEE d MMM")
    }
}
