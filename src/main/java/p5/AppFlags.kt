/*
 * Mutable switches, off by default; the menu reads screenshot and debug to show its rows.
 */
package p5

/**
 * How the program was built: debug, demo and screenshot builds, and the lower guide layout.
 */
object AppFlags {
    @JvmField var debug = false
    @JvmField var demo = false
    @JvmField var screenshot = false
    @JvmField var lowerGuide = false
}
