package rs.lib.mp.ui

/**
 * The tooltip bubble, under the name buttons use.
 */
typealias Image = Tooltip
