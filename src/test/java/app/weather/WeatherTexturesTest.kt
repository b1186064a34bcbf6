/*
 * Tests two ways of loading GL textures on a test stage. A WeatherTextureRepo's root task builds
 * the sky and weather atlases and the overcast texture. disposeAll then drops them from the
 * renderer's texture manager, whether loading finished or not. Separately, an
 * AppdataTextureLoadTask fetches an indexed image from a local test server, keeping a copy in the
 * file cache.
 */
package app.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.file.FileStorage
import rs.lib.mp.pixi.GlTestStage
import yo.lib.mp.model.awaitMain
import yo.lib.mp.model.startServer
import yo.lib.mp.model.stopServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WeatherTexturesTest {
    @Test
    fun loadsAndReleasesTheSharedWeatherTextures() {
        val gl = GlTestStage()
        val repo = WeatherTextureRepo(gl.renderer)
        repo.rootTask.start()
        // The atlases are built on the GL thread.
        gl.renderer.onDrawFrame(null)
        assertTrue(repo.rootTask.isSuccess)
        assertNotNull(repo.skyAtlasTask.requireAtlas().getRegion("star"))
        assertNotNull(repo.getAtlas().dobTree!!.findDisplayObject("spark"))
        assertEquals(64, repo.overcastTextureTask.requireTexture().width)
        // The count before disposal; the test only asks that it drops, since other textures on the
        // stage stay.
        val textures = gl.renderer.textureManager.textures.size
        repo.disposeAll()
        assertTrue(gl.renderer.textureManager.textures.size < textures)

        // Disposed while the atlases still wait for the GL thread: the group is cancelled and
        // what has loaded is released.
        val loading = WeatherTextureRepo(gl.renderer)
        loading.rootTask.start()
        // No frame has been drawn, so the atlases still wait for the GL thread while part of the
        // group has loaded.
        val loaded = gl.renderer.textureManager.textures.size
        loading.disposeAll()
        assertTrue(loading.rootTask.isCancelled)
        assertTrue(gl.renderer.textureManager.textures.size < loaded)
    }

    @Test
    fun downloadsAnAppdataTextureIntoTheCache() {
        val gl = GlTestStage()
        val png = File.createTempFile("texture", ".png")
        ImageIO.write(BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB), "png", png)
        val server = startServer(emptyMap())
        // The server serves its folder, so a file at appdata/landscape/village/7 answers the task
        // for folder "landscape/village" and index 7.
        png.copyTo(File(server.folder, "appdata/landscape/village/7"))
        val task = AppdataTextureLoadTask(gl.renderer, "landscape/village", 7)
        task.start()
        awaitMain { task.isFinished }
        assertTrue(task.isSuccess)
        assertEquals(16, task.requireTexture().width)
        // The download stays in the cache under the same relative path.
        assertTrue(File(FileStorage.cachePath, "appdata/landscape/village/7").exists())

        // A file the server doesn't have fails the task.
        val missing = AppdataTextureLoadTask(gl.renderer, "landscape/village", 8)
        missing.start()
        awaitMain { missing.isFinished }
        assertFalse(missing.isSuccess)
        stopServer(server)
    }
}
