package yo.lib.mp.model.location

/**
 * The infos of the locations known to the program, by id.
 */
object LocationInfoCollection {
    private val infos = HashMap<String, LocationInfo>()

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? = id?.let { infos[LocationId.normalizeIdNotNull(it)] }

    @JvmStatic
    fun get(id: String?): LocationInfo? = getOrNull(id)

    @JvmStatic
    fun put(info: LocationInfo) {
        infos[info.id] = info
    }

    fun clear() {
        infos.clear()
    }
}
