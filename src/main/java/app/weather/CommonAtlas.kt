/*
 * A thin wrapper over a WeatherTextureRepo. The extension at the end builds a new wrapper on every
 * call.
 */
package app.weather

import rs.lib.mp.pixi.MpTexture

/**
 * The textures that every landscape shares, from the repository's loads.
 */
class CommonAtlas(private val repo: WeatherTextureRepo) {
    /**
     * The texture of water's waves.
     */
    fun getWaterTexture(): MpTexture = repo.waveTextureTask.requireTexture()
}

fun WeatherTextureRepo.getCommonAtlas(): CommonAtlas = CommonAtlas(this)
