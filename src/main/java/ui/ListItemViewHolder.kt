/*
 * Lets a RecyclerView holder be defined either by subclassing bind or, through create, by passing
 * a lambda that receives the position, the item and the root view on each bind.
 */
package ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import items.ListItem

abstract class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(position: Int, item: ListItem)

    companion object {
        fun create(itemView: View, onBind: (Int, ListItem, View) -> Unit): ListItemViewHolder {
            return BindingViewHolder(itemView, onBind)
        }

        private class BindingViewHolder(itemView: View, private val onBind: (Int, ListItem, View) -> Unit) : ListItemViewHolder(itemView) {
            override fun bind(position: Int, item: ListItem) {
                onBind(position, item, itemView)
            }
        }
    }

}
