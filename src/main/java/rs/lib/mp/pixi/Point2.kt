package rs.lib.mp.pixi

/**
 * The name under which most of the tree uses [Point].
 */
typealias Point2 = Point
