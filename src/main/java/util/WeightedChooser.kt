/*
 * Chooses items by weight, using the shared Kotlin Random.
 */
package util

import kotlin.random.Random

/**
 * Picks one of its items at random, each as likely as its weight (the pair's first value).
 */
class WeightedChooser<T>(private val items: Array<Pair<Float, T>>) {
    constructor(first: Pair<Float, T>, vararg rest: Pair<Float, T>) : this(arrayOf(first, *rest))

    init {
        require(items.isNotEmpty()) { "no items" }
    }

    fun pick(): T {
        // Example: weights 1 and 3 sum to 4; r = 2.5 falls to 1.5 and then to -1.5, so the second
        // item is picked.
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for (item in items) {
            r -= item.first
            if (r < 0f) return item.second
        }
        // Reached when rounding, or all-zero weights, keeps r from dropping below zero.
        return items.last().second
    }

    fun next(): T = pick()
}

typealias WeightedPicker<T> = WeightedChooser<T>
