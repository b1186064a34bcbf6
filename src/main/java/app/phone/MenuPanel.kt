/*
 * A clipped button whose label is reset to the current location's formatted title on every layout.
 * It takes the theme's button style through copy(), and getTextStyle returns that same object.
 */
package app.phone

import app.MainModel
import text.TextStyle
import ui.Clip

/**
 * The button that opens the menu where the header is not shown: the location's title.
 */
class MenuPanel(private val app: MainModel) : Clip() {
    private val style = app.getTheme().getButtonStyle().copy()
    private var anchorY = 0f

    init {
        name = "menuPanel"
        setTextStyle(style)
    }

    fun getTextStyle(): TextStyle = style

    /**
     * The y the menu opens from.
     */
    fun setAnchorY(value: Float) {
        anchorY = value
    }

    override fun doLayout() {
        // The label is empty when the location has no info.
        requireLabel().setText(app.getLocationModel().getLocation().info?.formatTitle() ?: "")
        super.doLayout()
    }
}
