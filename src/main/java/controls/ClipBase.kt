package controls

/**
 * The button and label control under the name styles cast to.
 */
typealias ClipBase = ui.Clip
