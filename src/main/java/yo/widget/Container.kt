/*
 * Binds the looks panel's radio groups and colour swatches to two settings objects and two event
 * dispatchers. The setters for settings and limited mode must run before setup, which reads them
 * to set the initial checks, visibility and swatch colours. After that, user choices update the
 * preview settings or the selected icon set id and are announced through onThemeChange or
 * onIconSetChange. dispose only removes those listeners.
 */
package yo.widget

import android.os.Build
import android.view.View
import android.widget.RadioGroup
import androidx.fragment.app.FragmentActivity
import rs.lib.mp.event.EventDispatcher
import views.ViewUtils
import yo.app.R

/**
 * The configuration screen's panel of looks: theme, weather icon set and colours. A theme choice
 * goes into the preview's settings; each choice is told through its event. In limited mode the
 * widget draws with the default icon set, so the icon set row is hidden.
 */
class Container(private val activity: FragmentActivity) {
    private val onIconSetChange = EventDispatcher()
    private val onThemeChange = EventDispatcher()
    /**
     * Read once in setup for the initial theme check; it is never written here.
     */
    private var widgetInfos = WidgetPreferences()
    /**
     * Changed by theme choices and read for the swatch colours and getSelectedTheme.
     */
    private var previewWidgetInfos = WidgetPreferences()
    private var limitedMode = false
    /**
     * Stays the colour set until setSelectedIconSetId or a choice in the group changes it.
     */
    private var selectedIconSetId = WidgetPreferences.ICON_SET_COLOR

    fun setWidgetInfos(value: WidgetPreferences) {
        widgetInfos = value
    }

    fun setPreviewWidgetInfos(value: WidgetPreferences) {
        previewWidgetInfos = value
    }

    fun setLimitedMode(value: Boolean) {
        limitedMode = value
    }

    fun setup() {
        val themes = activity.findViewById<RadioGroup>(R.id.theme_group)
        // The check is set before the listener is attached, so the initial state doesn't dispatch
        // onThemeChange.
        themes.check(if (widgetInfos.theme == WidgetPreferences.Theme.THEME_DEVICE) R.id.theme_device else R.id.theme_custom)
        // The device's own colours are there from Android 12.
        ViewUtils.setVisible(activity.findViewById(R.id.theme_device), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        themes.setOnCheckedChangeListener { _, id ->
            val theme = if (id == R.id.theme_device) WidgetPreferences.Theme.THEME_DEVICE else WidgetPreferences.Theme.THEME_CUSTOM
            previewWidgetInfos.theme = theme
            onThemeChange.dispatch(theme)
        }
        val iconSets = activity.findViewById<RadioGroup>(R.id.icon_set_group)
        // Hiding the row in limited mode leaves selectedIconSetId as it was.
        ViewUtils.setVisible(iconSets, !limitedMode)
        iconSets.setOnCheckedChangeListener { _, id ->
            selectedIconSetId = if (id == R.id.icon_set_mono) WidgetPreferences.ICON_SET_MONO else WidgetPreferences.ICON_SET_COLOR
            onIconSetChange.dispatch(selectedIconSetId)
        }
        setSelectedBackgroundColor(previewWidgetInfos.backgroundColor)
        setSelectedTextColor(previewWidgetInfos.textColor)
    }

    fun setSelectedIconSetId(value: String) {
        selectedIconSetId = value
        val iconSets = activity.findViewById<RadioGroup>(R.id.icon_set_group)
        val id = if (value == WidgetPreferences.ICON_SET_MONO) R.id.icon_set_mono else R.id.icon_set_color
        // The group is touched only when it differs. When it does change after setup, the group's
        // listener fires and dispatches onIconSetChange.
        if (iconSets.checkedRadioButtonId != id) iconSets.check(id)
    }

    fun getSelectedIconSetId(): String = selectedIconSetId

    fun getOnIconSetChange(): EventDispatcher = onIconSetChange

    fun getOnThemeChange(): EventDispatcher = onThemeChange

    /**
     * Comes from the preview settings, so it reflects the user's last choice rather than the saved
     * theme.
     */
    fun getSelectedTheme(): WidgetPreferences.Theme = previewWidgetInfos.theme

    fun setSelectedBackgroundColor(color: Int) {
        activity.findViewById<View>(R.id.background_color_swatch).setBackgroundColor(color)
    }

    fun setSelectedTextColor(color: Int) {
        activity.findViewById<View>(R.id.text_color_swatch).setBackgroundColor(color)
    }

    fun dispose() {
        // Views and their listeners stay in place; only subscribers of the two dispatchers are
        // dropped.
        onIconSetChange.removeAllListeners()
        onThemeChange.removeAllListeners()
    }
}
