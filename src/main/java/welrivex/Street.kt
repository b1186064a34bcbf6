package welrivex

/**
 * A street of the street landscape, by name.
 */
class Street(val name: String)
