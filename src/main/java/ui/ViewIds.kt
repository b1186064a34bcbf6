/*
 * Gives the list rows' resource ids from R short names.
 */
package ui

import yo.app.R

/**
 * Ids of the list rows' views (layout provider_list_item).
 */
object ViewIds {
    val title = R.id.title
    val subtitle = R.id.subtitle
    val container = R.id.container
    val radio = R.id.radio
    val name = R.id.name
    val icon = R.id.icon
}
