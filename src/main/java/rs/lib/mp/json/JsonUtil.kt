/*
 * Reads and writes kotlinx-serialization trees. Readers go through getElement, which treats a JSON
 * null like a missing key, and parse numbers and booleans from a primitive's text. Path finders
 * chain getElement over keys separated by '/'. Writers all go through put, which removes the key
 * when handed null, so NaN floats and values equal to a default stay out of the map. Parsing comes
 * in strict and lenient forms.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads and writes JSON trees (kotlinx-serialization). Getters take any element and a key, and
 * give the default when the element is not an object or the key is missing. Writers work on the
 * mutable maps that the tree's JsonObjects are built from; a null or NaN value removes the key.
 */
object JsonUtil {
    /**
     * Built once and reused; lenient mode accepts unquoted keys and strings.
     */
    private val lenientJson = Json { isLenient = true }

    /**
     * The result of [parse]: the element, or the error that stopped the parser.
     */
    class ParseResult(val element: JsonElement?, val error: Throwable?)

    @JvmStatic
    fun getElement(json: JsonElement?, key: String): JsonElement? {
        /**
         * A non-object element, null included, yields null rather than throwing.
         */
        val value = (json as? JsonObject)?.get(key)
        return if (value is JsonNull) null else value
    }

    @JvmStatic
    fun hasKey(json: JsonElement?, key: String): Boolean = getElement(json, key) != null

    @JvmStatic
    fun getObject(json: JsonElement?, key: String): JsonObject? = getElement(json, key) as? JsonObject

    @JvmStatic
    fun getArray(json: JsonElement?, key: String): JsonArray? = getElement(json, key) as? JsonArray

    /**
     * content gives the text of any primitive: "abc" for a string, "5" for a number, "true" for a
     * boolean; arrays and objects give null.
     */
    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? = (getElement(json, key) as? JsonPrimitive)?.content

    /**
     * Falls back to the double form and truncates toward zero: "7" gives 7, "5.7" gives 5, "-2.9"
     * gives -2, "3e9" clamps to Int.MAX_VALUE; non-numeric text gives def.
     */
    @JvmStatic
    fun getInt(json: JsonElement?, key: String, def: Int): Int =
        getString(json, key)?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: def

    @JvmStatic
    fun getLong(json: JsonElement?, key: String, def: Long): Long =
        getString(json, key)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: def

    /**
     * Any text that Float parses is accepted, so "1e3" gives 1000; missing or unparsable gives
     * def, which is NaN unless given.
     */
    @JvmStatic
    @JvmOverloads
    fun getFloat(json: JsonElement?, key: String, def: Float = Float.NaN): Float =
        getString(json, key)?.toFloatOrNull() ?: def

    @JvmStatic
    fun getFloatOrNaN(json: JsonElement?, key: String): Float = getFloat(json, key, Float.NaN)

    /**
     * Only exact "true" or "false" count; "True", "1" or "yes" give def.
     */
    @JvmStatic
    @JvmOverloads
    fun getBoolean(json: JsonElement?, key: String, def: Boolean = false): Boolean =
        getString(json, key)?.toBooleanStrictOrNull() ?: def

    /**
     * Follows a path of keys separated by '/', e.g. "weather/updateTime".
     */
    @JvmStatic
    fun findElement(json: JsonElement?, path: String): JsonElement? {
        var e: JsonElement? = json
        // Each step goes through getElement, so a JSON null or non-object anywhere on the path
        // ends the walk with null; e.g. "weather/updateTime" reads key updateTime of the weather
        // object.
        for (key in path.split('/')) {
            e = getElement(e, key) ?: return null
        }
        return e
    }

    @JvmStatic
    fun findObject(json: JsonElement?, path: String): JsonObject? = findElement(json, path) as? JsonObject

    @JvmStatic
    fun findArray(json: JsonElement?, path: String): JsonArray? = findElement(json, path) as? JsonArray

    @JvmStatic
    fun findString(json: JsonElement?, path: String): String? = (findElement(json, path) as? JsonPrimitive)?.content

    private fun put(map: Map<String, JsonElement>, key: String, value: JsonElement?) {
        // Callers may hand a read-only view of a map that this class made mutable.
        @Suppress("UNCHECKED_CAST")
        val m = map as MutableMap<String, JsonElement>
        // Writing null removes the key, so absent and null look the same to the readers.
        if (value == null) m.remove(key) else m[key] = value
    }

    @JvmStatic
    fun putElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = put(map, key, value)

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) = put(map, key, value?.let { JsonPrimitive(it) })

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = put(map, key, JsonPrimitive(value))

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) = put(map, key, JsonPrimitive(value))

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) = put(map, key, JsonPrimitive(value))

    /**
     * A NaN float removes the key, and getFloat then returns its NaN default, so NaN round-trips
     * as absence.
     */
    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) =
        put(map, key, if (value.isNaN()) null else JsonPrimitive(value))

    /**
     * E.g. with def 0, writing 0 drops the key, and getInt with def 0 reads it back as 0; only
     * non-default values are stored.
     */
    @JvmStatic
    fun putIntUnlessDefault(map: MutableMap<String, JsonElement>, key: String, value: Int, def: Int) =
        put(map, key, if (value == def) null else JsonPrimitive(value))

    @JvmStatic
    fun putBooleanUnlessDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, def: Boolean) =
        put(map, key, if (value == def) null else JsonPrimitive(value))

    /**
     * These set variants take a plain Map type and write through put's cast, so the map handed in
     * must be mutable underneath, e.g. one from toMutableMap or getOrCreateMap.
     */
    @JvmStatic
    fun setString(map: Map<String, JsonElement>, key: String, value: String?) = put(map, key, value?.let { JsonPrimitive(it) })

    @JvmStatic
    fun setLong(map: Map<String, JsonElement>, key: String, value: Long) = put(map, key, JsonPrimitive(value))

    @JvmStatic
    fun setBoolean(map: Map<String, JsonElement>, key: String, value: Boolean, def: Boolean) =
        put(map, key, if (value == def) null else JsonPrimitive(value))

    @JvmStatic
    fun setArray(map: Map<String, JsonElement>, key: String, value: JsonArray?) = put(map, key, value)

    /**
     * The child map under key, made mutable and stored back, so that writing into it writes into
     * the parent's tree.
     */
    @JvmStatic
    fun getOrCreateMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // A value under key that is not an object is replaced by an empty one; an existing
        // object's entries are carried over in order.
        val child = LinkedHashMap((map[key] as? JsonObject) ?: emptyMap())
        // The store runs on every call, even when the key already held an object.
        map[key] = JsonObject(child)
        return child
    }

    @JvmStatic
    fun obtainMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> = getOrCreateMap(map, key)

    /**
     * A null object gives an empty map; the LinkedHashMap is a new map, so writes to it leave the
     * given object unchanged.
     */
    @JvmStatic
    fun toMutableMap(json: JsonObject?): MutableMap<String, JsonElement> = LinkedHashMap(json ?: emptyMap())

    /**
     * Throws an IllegalArgumentException (SerializationException) on text that is not JSON.
     */
    @JvmStatic
    fun parseJson(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * Null when the text is JSON but not an object; throws like [parseJson] on text that is not JSON.
     */
    @JvmStatic
    fun parseObject(text: String): JsonObject? = parseJson(text) as? JsonObject

    /**
     * Lenient parse (unquoted keys and values); never throws.
     */
    @JvmStatic
    fun parse(text: String): ParseResult = try {
        ParseResult(lenientJson.parseToJsonElement(text), null)
    } catch (e: IllegalArgumentException) {
        ParseResult(null, e)
    }

    /**
     * A null element prints as "null".
     */
    @JvmStatic
    fun toJsonString(json: JsonElement?): String = (json ?: JsonNull).toString()

    @JvmStatic
    fun stringify(json: JsonElement?): String = toJsonString(json)
}

/**
 * The other names under which the tree uses [JsonUtil].
 */
typealias JsonUtils = JsonUtil
typealias Json = JsonUtil

fun getBoolean(json: JsonElement?, key: String, def: Boolean): Boolean = JsonUtil.getBoolean(json, key, def)
