package core

/**
 * A range of numbers from [min] to [max].
 */
class Range(@JvmField val min: Float, @JvmField val max: Float)
