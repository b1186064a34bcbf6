package rs.lib.mp.ui

import layout.Layout
import ui.Container

/**
 * A container whose children a [Layout] places; with auto size it takes the size they span.
 */
open class LayoutContainer(private var layout: Layout) : Container() {
    private var autoSize = true

    fun getLayout(): Layout = layout

    fun setLayout(value: Layout) {
        layout = value
        invalidate()
    }

    fun setAutoSize(value: Boolean) {
        autoSize = value
        invalidate()
    }

    override fun doLayout() {
        val (w, h) = layout.apply(this)
        if (autoSize) applySize(w, h, false)
    }
}
