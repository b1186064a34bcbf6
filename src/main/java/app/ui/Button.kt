package app.ui

/**
 * The button control.
 */
typealias Button = ui.Clip
