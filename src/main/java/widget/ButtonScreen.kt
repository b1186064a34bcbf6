package widget

/**
 * The screen a button is shown on.
 */
typealias ButtonScreen = gl.Screen
