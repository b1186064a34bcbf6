/*
 * A single global var that starts at 0 and is shared by every caller.
 */
package body

/**
 * How many dogs have been made: each takes the count as its number.
 */
object DogCounter {
    var counter = 0
}
