/*
 * Builds and shows a popup menu of up to four location entries anchored to a view, and reports the
 * user's choice through selectionListener. show inflates the menu, hides each item with no
 * Container of the same index and sets a title and icon on the rest, then wraps the menu in
 * MenuPopupHelper so the icons show. The popupMenu and shown fields keep only one popup open at a
 * time. The dismiss listener clears both fields, resets the selection and fires dismissEvent, so
 * show can run again afterwards.
 */
package app.ui.common

import android.app.Activity
import android.view.View
import com.android.internal.view.menu.MenuBuilder
import com.android.internal.view.menu.MenuPopupHelper
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import l5.SelectionModel
import resources.MenuIcons
import qd.MenuIdConstants
import qd.MenuIds
import qd.MenuTheme
import rs.lib.mp.event.DispatchEvent
import logging.Logger

class LocationMenuController {
    private var popupMenu: MenuPopupHelper? = null
    private var shown = false
    private val dismissEvent = DispatchEvent()
    @JvmField
    val selectionListener = SelectionModel()
    private val entries = listOf(
        MenuEntry(0, MenuIcons.firstItemIcon),
        MenuEntry(1, MenuIcons.secondItemIcon),
        MenuEntry(2, MenuIds.thirdItemIcon),
        MenuEntry(3, MenuIds.fourthItemIcon)
    )
    
    /**
     * Turns a clicked menu item id back into the entry index given to selectionListener; any id
     * other than the four constants throws.
     */
    private fun toEntryIndex(i: Int): Int {
        return when (i) {
            MenuIdConstants.firstItem -> 0
            MenuIdConstants.secondItem -> 1
            MenuIdConstants.thirdItem -> 2
            MenuIdConstants.fourthItem -> 3
            else -> throw IllegalArgumentException("Invalid arg $i")
        }
    }

    fun dismiss() {
        popupMenu?.dismiss()
    }

    fun reset() {
        selectionListener.clear()
    }

    fun getDismissEvent(): DispatchEvent {
        return dismissEvent
    }

    fun show(activity: Activity, anchor: View, menuViewModel: List<Container>) {
        // While a popup is open, a second call does nothing.
        if (popupMenu != null) {
            return
        }
        if (shown) {
            error("Already shown")
        }
        val toolbarMenu = PopupMenu(activity, anchor).apply {
            inflate(MenuTheme.locationMenu)
        }
        val menu = toolbarMenu.menu
        for (index in entries) {
            // Containers are matched to entries by index; if two share an index, the first one
            // wins.
            val item: Container? = menuViewModel.firstOrNull { it.index == index.index }
            // Assumes the inflated menu has an item at each position 0 to 3, in the same order as
            // entries.
            val menuItem = menu.getItem(index.index)
            menuItem.setVisible(item != null)
            if (item != null) {
                menuItem.setTitle(item.title)
                menuItem.setIcon(ContextCompat.getDrawable(activity, index.iconRes))
            }
        }
        // With an empty list nothing is shown and no state is set, so a later call can still show
        // the menu.
        if (menuViewModel.isEmpty()) {
            return
        }
        toolbarMenu.setOnMenuItemClickListener {
            selectionListener.select(toEntryIndex(it.itemId))
            true
        }
        val popupMenu = MenuPopupHelper(activity, toolbarMenu.menu as MenuBuilder, anchor).apply {
            setForceShowIcon(true)
            setOnDismissListener {
                Logger.debug("LocationMenuController", "onDismiss")
                // Clearing popupMenu and shown here lets the next show call get past both guards.
                reset()
                shown = false
                this@LocationMenuController.popupMenu = null
                dismissEvent.fire()
            }
            show()
        }
        this@LocationMenuController.popupMenu = popupMenu
        shown = true
    }

    private class MenuEntry(val index: Int, val iconRes: Int)
}
