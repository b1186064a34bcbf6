/*
 * Defines the value holders that make up MomentWeather and their JSON forms. WeatherEntity fixes
 * the order of reading and writing: readJson first passes the object to reflectJson, then either
 * clears the value (null) or reads it through the subclass's doReadJson; writeJson lets fillMap
 * fill a fresh map, adds the value fields only when the entity is provided, and skips the key if
 * the map stays empty. Sky, Wind and Water are plain groups that call the same methods on their
 * entities, so one missing sub-object clears only that entity.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.yodata.YoDataEntity

/**
 * The parts of [MomentWeather]. Each is a [YoDataEntity]: "notProvided" (the error) when the
 * server gave no value. In JSON each part is an object, e.g. "temperature": {"value": 12.5};
 * a part without a value is left out.
 */
abstract class WeatherEntity : YoDataEntity() {
    @JvmName("isProvidedFn")
    fun isProvided(): Boolean = isProvided

    fun readJson(json: JsonObject?) {
        reflectJson(json)
        // Null clears the value fields only; reflectJson has already run in both cases.
        if (json == null) doClear() else doReadJson(json)
    }

    /**
     * Adds the entity under key, unless it holds nothing.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>, key: String) {
        // An entity neither provided nor holding an error writes nothing at all; one with an error
        // but no value writes only what fillMap adds.
        if (!isProvided && error == null) return
        val map = LinkedHashMap<String, JsonElement>()
        fillMap(map)
        if (isProvided) doWriteJson(map)
        if (map.isNotEmpty()) parent[key] = JsonObject(map)
    }

    /**
     * Clears the base state through super, then the subclass's value fields.
     */
    override fun clear() {
        super.clear()
        doClear()
    }

    protected abstract fun doClear()
    protected abstract fun doReadJson(json: JsonObject)
    protected abstract fun doWriteJson(map: MutableMap<String, JsonElement>)
}

/**
 * A number, NaN when absent.
 */
open class FloatValue : WeatherEntity() {
    @JvmField
    var value = Float.NaN

    fun getValue(): Float = value

    /**
     * NaN sets the error "notProvided"; any number clears it, e.g. setValue(12.5f) leaves error
     * null.
     */
    fun setValue(v: Float) {
        value = v
        error = if (v.isNaN()) "notProvided" else null
    }

    override fun doClear() {
        value = Float.NaN
    }

    override fun doReadJson(json: JsonObject) {
        value = JsonUtil.getFloat(json, "value")
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putFloat(map, "value", value)
    }

    /**
     * Shows the error, e.g. "notProvided", when there is no value.
     */
    override fun toString(): String = if (isProvided) value.toString() else "$error"
}

/**
 * The pressure, with its trend: the change per hour, NaN when the server gives none.
 */
class Pressure : FloatValue() {
    @JvmField
    var trend = Float.NaN

    override fun doClear() {
        super.doClear()
        trend = Float.NaN
    }

    override fun doReadJson(json: JsonObject) {
        super.doReadJson(json)
        // Read from the same object as the value, e.g. {"value": 1013, "trend": -0.5}.
        trend = JsonUtil.getFloat(json, "trend")
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        super.doWriteJson(map)
        JsonUtil.putFloat(map, "trend", trend)
    }
}

/**
 * A whole number, e.g. the UV index; 0 when absent.
 */
class IntValue : WeatherEntity() {
    @JvmField
    var value = 0

    override fun doClear() {
        value = 0
    }

    override fun doReadJson(json: JsonObject) {
        // A missing key gives 0, so a UV index of 0 and no UV index differ only by isProvided.
        value = JsonUtil.getInt(json, "value", 0)
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putInt(map, "value", value)
    }

    override fun toString(): String = if (isProvided) value.toString() else "$error"
}

/**
 * A text value; setting one marks the entity provided.
 */
class StringValue : WeatherEntity() {
    var value: String? = null
        set(v) {
            field = v
            // Null marks the entity not provided; any text clears the error.
            error = if (v == null) "notProvided" else null
        }

    override fun doClear() {
        value = null
        error = "notProvided"
    }

    override fun doReadJson(json: JsonObject) {
        // The value setter would replace the error; the error found before reading is put back, so
        // an entity whose error was already set keeps it even when a value is read.
        val e = error
        value = JsonUtil.getString(json, "value")
        if (e != null) error = e
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "value", value)
    }

    override fun toString(): String = value ?: "$error"
}

/**
 * Time of the last weather update (GMT ms, 0 when unknown).
 */
class TimeValue {
    @JvmField
    var value = 0L
}

class Link(@JvmField val url: String?) {
    fun getUrl(): String? = url
}

/**
 * Precipitation: mode "no", "rain", "snow" or "snowAndRain", and its probability (0..1).
 */
class Precipitation : WeatherEntity() {
    @JvmField
    var mode: String? = null

    @JvmField
    var probability = Float.NaN

    /**
     * Provided but without a mode counts as no data; isPrecipitation, isRain and isSnow all build
     * on this.
     */
    fun have(): Boolean = isProvided && mode != null

    fun isPrecipitation(): Boolean = have() && mode != "no"

    /**
     * "snowAndRain" makes both isRain and isSnow true; "no" makes all three false.
     */
    fun isRain(): Boolean = have() && (mode == "rain" || mode == "snowAndRain")

    fun isSnow(): Boolean = have() && (mode == "snow" || mode == "snowAndRain")

    override fun doClear() {
        mode = null
        probability = Float.NaN
    }

    override fun doReadJson(json: JsonObject) {
        mode = JsonUtil.getString(json, "mode")
        probability = JsonUtil.getFloat(json, "probability")
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "mode", mode)
        JsonUtil.putFloat(map, "probability", probability)
    }
}

class Thunderstorm : WeatherEntity() {
    /**
     * Read from "have"; have() also needs the entity to be provided.
     */
    private var have = false

    fun have(): Boolean = isProvided && have

    /**
     * Sets the flag and clears the error in one step.
     */
    fun setHave(value: Boolean) {
        have = value
        error = null
    }

    override fun doClear() {
        have = false
    }

    override fun doReadJson(json: JsonObject) {
        have = JsonUtil.getBoolean(json, "have")
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putBoolean(map, "have", have)
    }
}

/**
 * Clouds ("clear", "partlyCloudy", "overcast", ...), the clouds that come next and the phase of
 * the change to overcast, precipitation and thunderstorm, and a description.
 */
class Sky {
    @JvmField val clouds = StringValue()
    @JvmField val cloudsNext = StringValue()
    /**
     * NaN when unknown; getOvercastTransitionPhase maps NaN to 0.
     */
    @JvmField var overcastTransitionPhase = Float.NaN

    /**
     * How far the sky has turned to overcast, from 0 to 1; 0 when the weather doesn't tell.
     */
    fun getOvercastTransitionPhase(): Float = if (overcastTransitionPhase.isNaN()) 0f else overcastTransitionPhase
    @JvmField val description = StringValue()
    @JvmField val precipitation = Precipitation()
    @JvmField val thunderstorm = Thunderstorm()

    fun clear() {
        clouds.clear()
        cloudsNext.clear()
        overcastTransitionPhase = Float.NaN
        description.clear()
        precipitation.clear()
        thunderstorm.clear()
    }

    fun readJson(json: JsonObject?) {
        clouds.readJson(JsonUtil.getObject(json, "clouds"))
        cloudsNext.readJson(JsonUtil.getObject(json, "cloudsNext"))
        overcastTransitionPhase = JsonUtil.getFloat(json, "overcastTransitionPhase")
        description.readJson(JsonUtil.getObject(json, "description"))
        precipitation.readJson(JsonUtil.getObject(json, "precipitation"))
        thunderstorm.readJson(JsonUtil.getObject(json, "thunderstorm"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        clouds.writeJson(map, "clouds")
        cloudsNext.writeJson(map, "cloudsNext")
        // Written directly as a number, not as an object like the other parts.
        JsonUtil.putFloat(map, "overcastTransitionPhase", overcastTransitionPhase)
        description.writeJson(map, "description")
        precipitation.writeJson(map, "precipitation")
        thunderstorm.writeJson(map, "thunderstorm")
    }
}

class WindSpeed : FloatValue() {
    @JvmField
    var calm = false

    override fun doClear() {
        super.doClear()
        calm = false
    }

    override fun doReadJson(json: JsonObject) {
        super.doReadJson(json)
        calm = JsonUtil.getBoolean(json, "calm")
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        super.doWriteJson(map)
        JsonUtil.putBooleanUnlessDefault(map, "calm", calm, false)
    }
}

/**
 * Where the wind comes from, in degrees; "variable" when it has no one direction.
 */
class WindDirection : FloatValue() {
    @JvmField
    var variable = false

    override fun doClear() {
        super.doClear()
        variable = false
    }

    override fun doReadJson(json: JsonObject) {
        super.doReadJson(json)
        variable = JsonUtil.getBoolean(json, "variable")
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        super.doWriteJson(map)
        JsonUtil.putBooleanUnlessDefault(map, "variable", variable, false)
    }
}

/**
 * Wind in m/s; error is set when the server reports no wind.
 */
class Wind {
    @JvmField var error: String? = null
    @JvmField val speed = WindSpeed()
    @JvmField val gustsSpeed = FloatValue()
    @JvmField val direction = WindDirection()

    fun clear() {
        error = null
        speed.clear()
        gustsSpeed.clear()
        direction.clear()
    }

    fun readJson(json: JsonObject?) {
        // A missing wind object sets the error "notProvided"; otherwise the error is whatever the
        // object carries, null when absent.
        error = if (json == null) "notProvided" else JsonUtil.getString(json, "error")
        speed.readJson(JsonUtil.getObject(json, "speed"))
        gustsSpeed.readJson(JsonUtil.getObject(json, "gusts"))
        direction.readJson(JsonUtil.getObject(json, "direction"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // "notProvided" is not written, since reading a missing wind object sets it again; other
        // errors are kept.
        JsonUtil.putString(map, "error", error?.takeIf { it != "notProvided" })
        speed.writeJson(map, "speed")
        gustsSpeed.writeJson(map, "gusts")
        direction.writeJson(map, "direction")
    }
}

class Water {
    @JvmField
    val swimmingTemperature = FloatValue()
}

/**
 * What the weather that was replaced by a substitute held: its source, error, expiry and update
 * time.
 */
class OriginalWeather {
    @JvmField var source: String? = null
    @JvmField var error: rs.lib.mp.RsError? = null
    @JvmField var isExpired = false
    /**
     * GMT ms of the replaced weather; WeatherUtil.formatUpdateTime shows this one for substituted
     * weather.
     */
    @JvmField var updateTime = 0L
}
