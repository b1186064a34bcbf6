/*
 * Event of type RsScrollEvent carrying scroll deltas, modifiers and both input events.
 */
package rs.lib.mp.pixi

class ScrollEvent(val sourceEvent: InputEvent, val motionEvent: InputEvent, val deltaX: Float, val deltaY: Float, val modifiers: Int): rs.lib.mp.event.Event("RsScrollEvent")
