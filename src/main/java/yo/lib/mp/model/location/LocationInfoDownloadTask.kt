/*
 * Asks the weather server for one location's info and, on success, stores it in
 * LocationInfoCollection, which also writes it to disk once setup has run. The location id goes
 * into the query as given, followed by YoServer's client id postfix.
 */
package yo.lib.mp.model.location

import i18n.Localization
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.server.YoServer

/**
 * Downloads the info of a location from the weather server
 * (request=locationInfo, answer {"locationInfo": {...}}) into [LocationInfoCollection].
 */
class LocationInfoDownloadTask(val locationId: String) :
    JsonDownloadTask(YoServer.serverScriptUrl + "?request=locationInfo&location=" + locationId + YoServer.formatClientIdPostfix()) {

    var info: LocationInfo? = null
        private set

    override fun doJsonComplete() {
        // An answer whose locationInfo has no id ends the task with an error, and info stays null.
        val info = LocationInfo.fromJson(JsonUtil.getObject(json, "locationInfo"))
        if (info == null) {
            errorFinish(RsError("error", Localization.translate("Error"), "locationInfo missing, url=$url"))
            return
        }
        this.info = info
        // Stored here so that Location.select, which reads the collection when the task finishes,
        // finds it.
        LocationInfoCollection.put(info)
    }
}
