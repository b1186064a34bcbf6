/*
 * Binds generic ListItems that must be ColoredQuads, setting a title and an optional subtitle, and
 * subclasses extend this through bindItem.
 */
package ui

import android.view.View
import android.widget.TextView
import items.ColoredQuad
import items.ListItem
import views.ViewUtils

abstract class TextListViewHolder(itemView: View) : ListItemViewHolder(itemView) {

    override fun bind(position: Int, item: ListItem) {
        // Any other ListItem type throws IllegalStateException here.
        check(item is ColoredQuad)
        bindItem(position, item)
    }

    open fun bindItem(position: Int, item: ColoredQuad) {
        getTitleView().text = item.title
        // A null or empty subtitle hides its view and clears the text, so a recycled row keeps no
        // old subtitle.
        val hasHint = item.subtitle?.isNotEmpty() ?: false
        ViewUtils.setVisible(getSubtitleView(), hasHint)
        getSubtitleView().text = item.subtitle ?: ""
    }

    protected fun getTitleView(): TextView {
        return itemView.findViewById(ViewIds.title)
    }

    protected fun getSubtitleView(): TextView {
        return itemView.findViewById(ViewIds.subtitle)
    }
}
