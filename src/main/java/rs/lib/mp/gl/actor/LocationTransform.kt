package rs.lib.mp.gl.actor

/**
 * A transform of an actor's location; the actor takes it and ignores it.
 */
class LocationTransform
