/*
 * Pairs one view manifest with the LandscapeInfo that owns it, and reads the view's water block
 * once, when the view info is built.
 */
package yo.lib.mp.model.landscape

/**
 * A view of a landscape with what is read from its manifest: the water mask.
 */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo, val manifest: LandscapeViewManifest) {
    /**
     * WaterInfo reads JSON only when the view has a water block. A later manifest reaches the app
     * only through new objects, because LandscapeInfo rebuilds its views on every manifest change.
     */
    val water = WaterInfo(this).also { w -> manifest.waterJson?.let { w.readJson(it) } }

    val id: String?
        get() = manifest.id

    /**
     * A change of the view is a change of its landscape's manifest.
     */
    fun invalidate() {
        // Marks the owning landscape's delta; the change is announced when that LandscapeInfo's
        // apply() runs.
        landscapeInfo.requestDelta().manifest = true
    }
}
