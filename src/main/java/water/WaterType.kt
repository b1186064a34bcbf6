/*
 * Lists the two kinds, POND and WATER, with no data or behaviour.
 */
package water

/**
 * The kind of water a [Water] part shows.
 */
enum class WaterType {
    POND,
    WATER,
}
