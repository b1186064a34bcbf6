package landscape

/**
 * The landscapes that the program can show, by id: each landscape registers the factory that
 * makes it.
 */
object LandscapeRegistry {
    private val factories = HashMap<String, () -> Landscape>()

    init {
        OtherLandscapes.registerIn(this)
    }

    fun register(id: String, factory: () -> Landscape) {
        factories[id] = factory
    }

    fun unregister(id: String) {
        factories.remove(id)
    }

    fun findLandscapeFactory(id: String): (() -> Landscape)? = factories[id]
}
