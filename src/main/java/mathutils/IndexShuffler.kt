/*
 * next deals from the front of the current round. An empty round is refilled from indices outside
 * a window of recently dealt ones, and each dealt index joins that window.
 */
package mathutils

import java.util.Random

/**
 * Deals the indices 0 until [count] in an order that repeats for the same seed: each round is a
 * new shuffle of [roundSize] indices, and no index is dealt again within [gap] deals.
 */
class IndexShuffler(private val count: Int, private val roundSize: Int, private val gap: Int, seed: Float) {
    private val random = Random(seed.toRawBits().toLong())
    private val recent = ArrayDeque<Int>()
    private val round = ArrayList<Int>()

    fun next(): Int {
        if (round.isEmpty()) {
            // If every index is recent, all are allowed again. With count 0 the round stays empty
            // and removeAt throws.
            val candidates = (0 until count).filter { it !in recent }.ifEmpty { (0 until count).toList() }
            round.addAll(candidates.shuffled(random).take(roundSize.coerceAtLeast(1)))
        }
        val index = round.removeAt(0)
        recent.addLast(index)
        // Keeps at most gap-1 indices, and fewer than count: count 5 with gap 3 keeps the last 2.
        while (recent.size > (gap - 1).coerceAtMost(count - 1).coerceAtLeast(0)) recent.removeFirst()
        return index
    }
}
