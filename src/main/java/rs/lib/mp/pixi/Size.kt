package rs.lib.mp.pixi

/**
 * A width and a height.
 */
class Size(val width: Float, val height: Float)
