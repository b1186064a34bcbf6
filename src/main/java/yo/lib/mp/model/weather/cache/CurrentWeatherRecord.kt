/*
 * Holds one location's current-weather cache entry: a MomentWeather snapshot plus an optional
 * alert report. It overrides the base record's JSON hooks, sending the weather part to
 * MomentWeather and keeping the alert report under the "alertReport" key. Reading weather also
 * stores the provider id sent by the server as sourceProviderId and sets isWeatherLoaded.
 */
package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import json.jsonObjectOrNull
import json.jsonPrimitiveOrNull

import p5.Debug

import rs.lib.mp.json.JsonUtils

import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlertReport

import logging.Logger

class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String) : WeatherCacheRecord(locationId, requestId, providerId) {

    @JvmField
    var weather: MomentWeather = MomentWeather()
    var alertReport: WeatherAlertReport? = null

    /**
     * The weather is cloned, but the alert report reference is shared by both records.
     */
    override fun createCopy(): WeatherCacheRecord {
        val copy = CurrentWeatherRecord(locationId, requestId, providerId)
        copy.weather = this.weather.clone() as MomentWeather
        copy.alertReport = this.alertReport
        return copy
    }

    override fun doReadJson(json: JsonObject?) {
        val alertReportJson = JsonUtils.getElement(json, "alertReport")
        readAlertReportJson(alertReportJson?.jsonObjectOrNull)
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        if (json == null) return
        // A current-weather payload is not expected to carry intervals. If it does, the error is
        // logged with the request id and the full JSON as context, and reading still goes on.
        val intervalsJson = json["intervals"]?.jsonObjectOrNull
        if (intervalsJson != null) {
            Logger.setContext("requestId", requestId)
            Logger.setContext("jsonWeather", JsonUtils.toJsonString(json))
            Logger.logException(IllegalStateException("Current weather includes intervals"))
        }

        val provider = json["provider"]?.jsonObjectOrNull
        // A missing provider object or id leaves sourceProviderId null.
        val providerId = provider?.get("id")?.jsonPrimitiveOrNull?.content
        sourceProviderId = providerId

        weather.readJson(json)
        isWeatherLoaded = true
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        // Nothing is written when there is no alert report.
        alertReport?.writeJson(map, "alertReport")
    }

    override fun doWriteWeatherJson(map: MutableMap<String, JsonElement>) {
        weather.writeJson(map)
    }

    fun getUpdateTime(): Long = weather.updateTime.value

    /**
     * Reads the report of the passed json (null when there is none). The location's weather pushes
     * it to the global alert info set when it becomes the main report; in test mode the sample
     * report is set and pushed at once.
     */
    fun readAlertReportJson(json: JsonObject?) {
        alertReport = WeatherAlertReport.readJson(locationId, json)
        // in test mode the sample report is used
        if (Debug.isTest) {
            // The sample replaces any report read from json. If SAMPLE_REPORT_JSON is null the
            // report becomes null, and that null is still passed to updateWithReport.
            alertReport = WeatherAlertReport.SAMPLE_REPORT_JSON?.let { WeatherAlertReport.readJson(locationId, it) }
            WeatherManager.alertInfoSet.updateWithReport(alertReport)
        }
    }

    override fun toString(): String {
        return "${super.toString()}: location=$locationId, request=$requestId, provider=$providerId, have = ${weather.have}"
    }
}
