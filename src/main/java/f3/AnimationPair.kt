package f3

/**
 * A pair of values, as callers name its parts.
 */
fun <A, B> AnimationPair(v1: A, v2: B): Pair<A, B> = Pair(v1, v2)
