/*
 * A mutable point on the area of one sidewalk manager, starting at 0, 0.
 */
package street

/**
 * A place on a sidewalk of the area: x along the street, z its depth.
 */
class Location2(val area: SidewalkManager) {
    var x = 0f
    var z = 0f
}
