package core

import p5.Directions

/**
 * The sign of a direction code: -1 for left (1), 1 for right (2).
 */
fun roundToInt(direction: Int): Int = Directions.sign(direction)
