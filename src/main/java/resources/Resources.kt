package resources

import yo.app.R

object Dimens {
    val previewPadding = R.dimen.preview_padding
}

object MenuIcons {
    val widgetBackground = R.drawable.widget_background
}
