/*
 * Converts between the plain numeric ids of the geographic database and the "gn:" form that
 * LocationInfo and LocationInfoCollection key by.
 */
package yo.lib.mp.model.location

/**
 * Location ids: "gn:<id>" for a place of the geographic database, and "#home" for the home
 * location, which the location manager resolves.
 */
object LocationId {
    const val HOME = "#home"
    private const val GN = "gn:"

    /**
     * A bare number becomes a "gn:" id; other ids stay as they are.
     */
    @JvmStatic
    fun normalizeIdNotNull(id: String): String = if (id.isNotEmpty() && id.all { it.isDigit() }) GN + id else id

    /**
     * Null stays null. "123" becomes "gn:123", while "", "#home" and "gn:123" come back unchanged.
     */
    @JvmStatic
    fun normalizeId(id: String?): String? = id?.let { normalizeIdNotNull(it) }

    /**
     * "gn:123" becomes "123"; ids without the prefix, such as "#home", come back as given.
     */
    @JvmStatic
    fun stripGn(id: String): String = id.removePrefix(GN)

    @JvmStatic
    fun stripGnOrNull(id: String?): String? = id?.let { stripGn(it) }
}
