/*
 * Binds a ColoredQuad row that has a radio button: the base class fills the title and subtitle,
 * provider data then decides which views show, and clicks on the radio or the row pass the adapter
 * position to the callback set through setOnItemClick.
 */
package ui

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import logging.Logger
import icons.ProviderIcons
import items.ColoredQuad
import views.ViewUtils

class ProviderRadioViewHolder(itemView: View) : TextListViewHolder(itemView) {

    private var onItemClick: ((Int) -> Unit)? = null

    private val containerView: View
        get() = itemView.findViewById(ViewIds.container)

    private val radioButton: RadioButton
        get() = itemView.findViewById(ViewIds.radio)

    private val nameView: TextView
        get() = itemView.findViewById(ViewIds.name)

    private val iconView: ImageView
        get() = itemView.findViewById(ViewIds.icon)

    override fun bindItem(position: Int, item: ColoredQuad) {
        super.bindItem(position, item)
        val icon = item.provider
        val customName = icon != null && !icon.name.isNullOrBlank()
        val isModel = icon != null
        // A row with any provider hides the container, and the name and icon appear only when that
        // provider's name is not blank.
        ViewUtils.setVisible(containerView, !isModel)
        ViewUtils.setVisible(nameView, customName)
        ViewUtils.setVisible(iconView, customName)

        if (customName && icon != null) {
            ViewUtils.setVisible(nameView, customName)
            nameView.text = icon.name ?: ""

            // The drawable id is an offset from the base id, so a base of 100 and an iconIndex of
            // 3 load resource 103.
            iconView.setImageResource(ProviderIcons.getBaseId() + icon.iconIndex)
        }

        radioButton.setOnClickListener {
            // Only the radio path checks for a holder detached from the adapter, storing the item
            // text before reporting; the row click below forwards layoutPosition as it is.
            if (layoutPosition == RecyclerView.NO_POSITION) {
                Logger.setValue("providerListItem", item.toString())
                Logger.report(RuntimeException("Invalid position index"))
            } else {
                onItemClick?.invoke(layoutPosition)
            }
        }
        radioButton.isChecked = item.isSelected

        itemView.setOnClickListener { onItemClick?.invoke(layoutPosition) }
    }

    fun setOnItemClick(b: ((Int) -> Unit)?) {
        onItemClick = b
    }
}
