/*
 * Shows a plain list of the program's known location ids and returns the tapped one. The ids and
 * their titles are built in the same order, so a list position indexes both.
 */
package yo.location.ui.mp.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import i18n.Localization
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Picks a location: the home, or one of the locations that the program knows. Returns RESULT_OK
 * with the picked id in the "locationId" extra.
 */
class LocationPickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = YoModel.locationManager
        // Absent ids are dropped and repeats are removed, so if the selected location is also the
        // fixed home it appears once. HOME is always first.
        val ids = listOfNotNull(LocationId.HOME, manager.fixedHomeId, manager.selectedId, manager.geoLocationId).distinct()
        // A location without loaded info shows its raw id as the title.
        val titles = ids.map { if (it == LocationId.HOME) Localization.get("Home") else LocationInfoCollection.getOrNull(it)?.formatTitle() ?: it }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("locationId", ids[position]))
            finish()
        }
        setContentView(list)
    }
}
