/*
 * A Switch that also answers isOn, the same value as isChecked.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class YoSwitch(context: Context, attrs: AttributeSet?) : Switch(context, attrs) {
    fun isOn(): Boolean = isChecked
}
