/*
 * Both names stand for DataEvent itself, so either can be used where the other is expected.
 */
package rs.lib.mp.event

/**
 * The event with a payload that models dispatch, under the names listeners take it by.
 */
typealias ValueEvent = DataEvent
typealias EventObject = DataEvent
