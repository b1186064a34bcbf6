/*
 * Shows one button labelled through Localization; tapping it sends AlarmClock.ACTION_SHOW_ALARMS,
 * which the device's clock app answers with its alarm list. launch opens this screen from any
 * activity by explicit intent.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.AlarmClock
import android.widget.Button
import i18n.Localization

/**
 * The alarm clocks: the device's clock app keeps them; this screen opens its list.
 */
class AlarmListActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Button(this).apply {
            text = Localization.get("Alarm clock")
            setOnClickListener { startActivity(Intent(AlarmClock.ACTION_SHOW_ALARMS)) }
        })
    }

    companion object {
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, AlarmListActivity::class.java))
        }
    }
}
