package app.ui.common

/**
 * An entry that a menu shows: its position among the menu's fixed entries and its title.
 */
class Container(val index: Int, val title: CharSequence)
