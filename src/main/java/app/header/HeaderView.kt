/*
 * Lays out the screen header. doInit creates the location button, then sets up the more-button
 * controller before adding the more button. doLayout pins the more button to the right edge,
 * centred in the height below topInset. It then stretches the location button from offsetX up to
 * the more button. A changed top inset invalidates the layout so that it runs again.
 */
package app.header

import rs.lib.mp.pixi.HitTestable
import text.TextStyle
import ui.Clip
import ui.Container

/**
 * The screen's header: the location button, and the "more" button at the end that opens the
 * menu. Its content sits below the top inset (the status bar it is drawn under).
 */
class HeaderView(private val headerModel: HeaderModel) : Container() {
    val moreButton = Clip().apply { skinName = "transparent-round-button" }
    private val moreButtonController = HeaderMoreButton(this)
    private var locationButton: HeaderLocationButton? = null
    private var topInset = 0f
    private var textStyle: TextStyle? = null

    /**
     * The "more" button's size in dp, and its width in pixels.
     */
    val buttonSize = 48f
    /**
     * Multiplies the dp size by the stage's DPI scale, or by 1 when the view is off stage. At
     * scale 2, for example, the button is 96 px wide.
     */
    val buttonWidth: Float get() = buttonSize * (stage?.uiManager?.getDpiScale() ?: 1f)

    /**
     * Where the content starts from the left.
     */
    var offsetX = 0f

    init {
        name = "header"
        skinName = "Header"
    }

    fun getController(): HeaderModel = headerModel

    fun getLocationButton(): HeaderLocationButton? = locationButton

    fun setTextStyle(style: TextStyle) {
        textStyle = style
    }

    fun setTopInset(value: Float) {
        // An unchanged value returns early, so repeated calls trigger no new layout.
        if (topInset == value) return
        topInset = value
        invalidate()
    }

    override fun doInit() {
        val button = HeaderLocationButton(this)
        locationButton = button
        addChild(button)
        // Set up before it goes on the stage, where its pulse starts.
        moreButtonController.setUp()
        addChild(moreButton)
    }

    override fun doLayout() {
        val contentHeight = height - topInset
        moreButton.validate()
        moreButton.x = width - moreButton.width
        moreButton.y = topInset + (contentHeight - moreButton.height) / 2
        locationButton?.let {
            it.x = offsetX
            it.y = topInset
            (it as HitTestable).setSize(moreButton.x - offsetX, contentHeight)
            it.validate()
        }
    }

    override fun doDispose() {
        moreButtonController.refresh()
        super.doDispose()
    }
}
