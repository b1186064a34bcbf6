package yo.activity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import p5.Platform
import yo.app.R
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /**
     * Ends the program, so that its listeners on static dispatchers go with it.
     */
    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun startBindsTheMainLoop() {
        val activity = controller.setup().get()
        assertNotNull(activity.findViewById(R.id.main_content))
        var ran = 0
        Platform.getMainThreadController().postDelayed({ ran++ }, 1000)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1, ran)
    }

    @Test
    fun startCreatesTheGlStage() {
        val activity = controller.setup().get()
        assertSame(activity.stage, activity.renderer.stage())
        assertSame(activity.renderer, activity.stage.renderer)
        activity.renderer.onSurfaceCreated(null, null)
        activity.renderer.onSurfaceChanged(null, 300, 500)
        assertEquals(300, activity.stage.stageWidth)
    }
}
