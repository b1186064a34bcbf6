package gl

/**
 * The button control.
 */
typealias RsButton = ui.Clip
