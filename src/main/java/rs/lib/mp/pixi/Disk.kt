package rs.lib.mp.pixi

/**
 * A filled disc, under the name that the debug overlays call it.
 */
typealias Disk = Circle
