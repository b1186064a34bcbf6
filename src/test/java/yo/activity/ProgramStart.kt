/*
 * Runs the whole program under Robolectric, with no real GL thread, against a local file-serving
 * server. start() writes the location, current weather and forecast files, points YoServer at the
 * server, builds MainActivity and gives its renderer a surface. It then steps the main looper 100
 * ms at a time and draws a frame after each step, while noting the first time each village animal
 * enters the view. Afterwards it prints the Android view tree, the model, the GL stage, the main
 * screen, the landscape parts, the village actors and the banner. Last, it tears the activity down
 * and stops the server.
 */
package yo.activity

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2
import text.TextField
import java.time.Duration
import c7.TimeUtils
import app.ad.banner.WindowBannerController
import app.landscape.pond.VillageLife
import app.landscape.pond.VillageLifePart
import landscape.LandscapePart
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorController
import landscape.LandscapeView
import server.LoopbackServer
import yo.host.HostApp
import yo.lib.mp.model.server.YoServer
import java.io.File
import java.nio.file.Files

/**
 * The program's start (README: `mvn -Pstart test`): launches MainActivity in Robolectric, lets
 * its main loop run for `start.seconds` seconds and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class ProgramStart {
    @Test
    fun start() {
        // Sends Android log output to stdout so it appears among the printed report.
        ShadowLog.stream = System.out
        // The server starts before the activity is built, because it sets YoServer.serverUrl and
        // the looper clock that the program reads on start.
        val server = startWeatherServer()
        // The run length comes from the start.seconds system property, or 5 seconds by default.
        // Each second is ten 100 ms looper steps, so 5 gives 50 frames.
        val seconds = System.getProperty("start.seconds", "5").toLong()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The renderer must have its surface before the first onDrawFrame in the loop.
        startGl(activity)
        for (i in 0 until seconds * 10) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            activity.renderer.onDrawFrame(null)
            // i / 10f converts the step count to seconds of simulated time; step 23 is 2.3 s.
            noteVillageInView(activity, i / 10f)
        }
        println("=== after $seconds s: main loop running=${activity.mainLoop.isRunning()}")
        println("=== Android views:")
        printView(activity.window.decorView.findViewById(android.R.id.content), "  ")
        printModel()
        printStage(activity)
        printMainScreen(activity)
        printLandscape(activity)
        printVillageLife(activity)
        printBanner(activity)
        // Tears the activity down in lifecycle order before the server stops, so no request is cut
        // off while the activity is still live.
        controller.pause().stop().destroy()
        server.stop()
    }

    /**
     * The weather server stand-in, with the files the start serves: the home location's info,
     * current weather and forecast (input chosen here, dated now).
     */
    fun startWeatherServer(): LoopbackServer {
        // Each run gets a new temporary folder, so the files written here never meet those of an
        // earlier run.
        val folder = Files.createTempDirectory("server").toFile()
        val weather = File(folder, "weather").apply { mkdirs() }
        val now = System.currentTimeMillis()
        // The program reads the looper's simulated clock: it starts at the real time.
        SystemClock.setCurrentTimeMillis(now)
        // Rounds milliseconds down to whole seconds before formatting; for example, 1_234_567 ms
        // becomes 1_234_000 ms.
        val time = { ms: Long -> TimeUtils.formatTime(ms / 1000 * 1000) }
        File(weather, "2643743_locationInfo.json").writeText(
            """{"locationInfo": {"id": "gn:2643743", "name": "London", "region": "England", "country": "United Kingdom",
            "latitude": 51.51, "longitude": -0.13, "timeZone": 0}}"""
        )
        File(weather, "2643743_current.json").writeText(
            """{"weather": {"updateTime": {"value": "${time(now)}"}, "provider": {"id": "stand-in", "name": "Stand-in provider"},
            "temperature": {"value": 14.5}, "sky": {"clouds": {"value": "partlyCloudy"}, "precipitation": {"mode": "no"}},
            "wind": {"speed": {"value": 4.2}, "direction": {"value": 240}}, "pressure": {"value": 1012},
            "station": {"id": "metar:EGLL", "name": "Heathrow"}}}"""
        )
        // The forecast holds one interval of three hours (3 * 3600_000 ms) starting now.
        File(weather, "2643743_forecast.json").writeText(
            """{"weather": {"updateTime": {"value": "${time(now)}"}, "provider": {"id": "stand-in"}, "intervals": [
            {"start": "${time(now)}", "end": "${time(now + 3 * 3600_000)}", "temperature": {"value": 15},
             "sky": {"clouds": {"value": "overcast"}, "precipitation": {"mode": "rain", "probability": 0.7}}}]}}"""
        )
        val server = LoopbackServer(folder).start()
        // YoServer.serverUrl is set to the new server's url, so the program's requests go to this
        // folder.
        YoServer.serverUrl = server.url
        return server
    }

    /**
     * The home location and the weather that its moment model holds.
     */
    private fun printModel() {
        // checkNotNull fails the run with an exception if the host app has no home moment model
        // yet.
        val model = checkNotNull(HostApp.getInstance().homeMomentModel)
        println("=== Model:")
        // Falls back to the resolved id when the location's info has not loaded.
        println("  location: ${model.location.info?.formatTitleWithSubtitle() ?: model.location.resolvedId}")
        println("  moment: ${model.moment}")
        println("  weather: ${model.weather}")
        // The sun elevation is printed with one decimal.
        println("  sun elevation: %.1f, night=%b".format(model.astro.sunMoonState.sun.elevation, model.isNight()))
    }

    /**
     * Robolectric runs no GL thread: the start gives the renderer its surface the way the GL
     * thread would, and then draws a frame after each step of the main loop.
     */
    private fun startGl(activity: MainActivity) {
        activity.renderer.onSurfaceCreated(null, null)
        // The surface size comes from the GL view's laid-out width and height.
        activity.renderer.onSurfaceChanged(null, activity.glView.width, activity.glView.height)
    }

    private fun printStage(activity: MainActivity) {
        val stage = activity.stage
        // The texture count is the number of textures the renderer's texture manager holds after
        // the frames.
        println("=== GL stage ${stage.stageWidth}x${stage.stageHeight}, textures=${activity.renderer.textureManager.textures.size}:")
        stage.children.forEach { printDob(it, "  ") }
    }

    /**
     * What the main screen shows, part by part: the texts of its visible views.
     */
    private fun printMainScreen(activity: MainActivity) {
        // The main screen can be absent, for example while the home location's info is still
        // awaited. The report then says so and stops there.
        val screen = activity.homeScreen.getScreen()
        if (screen == null) {
            println("=== Main screen: not shown")
            return
        }
        val timeBar = screen.getBottomBox().timeBar
        println("=== Main screen ${screen.width}x${screen.height}, tutorial=${activity.homeScreen.getTutorial() != null}:")
        println("  header: ${texts(screen.getHeader())}")
        println("  temperature: ${texts(screen.getWeatherStage().getTemperatureIndicator())}")
        println("  time: ${texts(screen.getTimeIndicator().getView())}")
        println("  weather state: ${texts(screen.getStatusPanel().getView())}")
        // The time bar's y is added to the bottom box's y to give its position in the screen.
        println("  time bar y=${timeBar.y + screen.getBottomBox().y} ${timeBar.width}x${timeBar.height}: hours ${texts(timeBar.hourGrid)}, cursor x=${timeBar.cursor.x}, live=${timeBar.moment.isLive()}")
        val viewport = screen.getLandscapeHost().getView()
        println("  landscape viewport: x=${viewport.x} y=${viewport.y} ${viewport.width}x${viewport.height}")
    }

    /**
     * The landscape in the main screen's viewport: its views (from its info) and its parts.
     */
    private fun printLandscape(activity: MainActivity) {
        // The landscape view is the first LandscapeView among the viewport's children. Any null on
        // the chain leads to the "none shown" branch.
        val view = activity.homeScreen.getScreen()?.getLandscapeHost()?.getView()?.children?.filterIsInstance<LandscapeView>()?.firstOrNull()
        if (view == null) {
            // The open-landscape task's error is printed when there is one; otherwise the fallback
            // text is used.
            println("=== Landscape: none shown, ${activity.homeScreen.getOpenLandscapeTask()?.error ?: "none registered under the id or the default"}")
            return
        }
        val landscape = view.landscape
        println("=== Landscape \"${landscape.name}\" (${landscape.id}) ${view.getWidth()}x${view.getHeight()}, play=${landscape.isPlay()}:")
        println("  views: ${landscape.getInfo().getViews().map { it.id ?: "default" }}")
        printPart(view.root, "  ")
    }

    /**
     * The first time each of the village's animals was seen in the view, and where.
     */
    private val seenInView = LinkedHashMap<String, String>()

    /**
     * Gives null when there is no screen or no landscape view, so noteVillageInView and
     * printVillageLife skip silently.
     */
    private fun villageView(activity: MainActivity): LandscapeView? =
        activity.homeScreen.getScreen()?.getLandscapeHost()?.getView()?.children?.filterIsInstance<LandscapeView>()?.firstOrNull()

    /**
     * Where the actor shows in the view, and whether inside it.
     */
    private fun viewPosition(view: LandscapeView, actor: Actor): Pair<Point2, Boolean> {
        // Maps the actor's position from its parent's space through global space into the view's
        // local space.
        val p = view.globalToLocal(actor.requireParent().localToGlobal(Point2(actor.x, actor.y)))
        // The point counts as in view only if the actor is visible and the point lies within the
        // view's bounds, edges included.
        return p to (actor.isVisible && p.x in 0f..view.getWidth() && p.y in 0f..view.getHeight())
    }

    private fun noteVillageInView(activity: MainActivity, seconds: Float) {
        val view = villageView(activity) ?: return
        val life = VillageLife.find(view) as? VillageLifePart ?: return
        for (actor in life.getContainer().children.filterIsInstance<Actor>()) {
            // Unnamed actors are skipped, and so are names outside ANIMALS and animals already
            // noted.
            val name = actor.name ?: continue
            if (name !in ANIMALS || name in seenInView) continue
            val (p, inView) = viewPosition(view, actor)
            // Records the time in seconds, the view point rounded to whole pixels and the world z;
            // for example "dog at 2.3 s (120, 340), z=500".
            if (inView) seenInView[name] = "%s at %.1f s (%.0f, %.0f), z=%.0f".format(name, seconds, p.x, p.y, actor.worldZ)
        }
    }

    /**
     * The village's life after the frames: each actor, where it stands (in the world and on the
     * screen) and the script it runs (a controller with the walk or scene it runs now), then the
     * animals still waiting to come.
     */
    private fun printVillageLife(activity: MainActivity) {
        val view = villageView(activity)
        // Prints nothing when there is no landscape view or its village life is not a
        // VillageLifePart.
        val life = view?.let { VillageLife.find(it) } as? VillageLifePart ?: return
        // Describes an actor's script. For an ActorController it also names the script the
        // controller runs, as in "ActorController > DelayScript", and it gives "none" when there
        // is no script.
        val scriptOf = { actor: Actor ->
            val script = actor.script
            val child = (script as? ActorController)?.script
            (script?.javaClass?.simpleName ?: "none") + (child?.let { " > " + it.javaClass.simpleName } ?: "")
        }
        println("=== Village life, actors:")
        // Actors whose names start with "debug_" are left out of the listing.
        for (actor in life.getContainer().children.filterIsInstance<Actor>().filter { it.name?.startsWith("debug_") != true }) {
            val (p, inView) = viewPosition(view, actor)
            // An actor counts as visible only if it is visible and its content's alpha is above
            // zero.
            println("  ${actor.name} x=${actor.worldX} z=${actor.worldZ} visible=${actor.isVisible && actor.content.alpha > 0f} on screen (%.0f, %.0f)%s script: ${scriptOf(actor)}"
                .format(p.x, p.y, if (inView) " in view" else ""))
        }
        // Animals without a parent have not been added to the village yet, so they are listed as
        // waiting.
        val waiting = listOf(life.dogActor, life.horseActor, life.pigActor).filter { it.parent == null }
        println("  waiting: ${waiting.joinToString { "${it.name} (${scriptOf(it)})" }}")
        println("  seen in the view: ${seenInView.values.joinToString()}")
    }

    private fun printPart(part: LandscapePart, indent: String) {
        println("$indent${part.name} started=${part.isStarted}")
        part.children.forEach { printPart(it, "$indent  ") }
    }

    private fun printBanner(activity: MainActivity) {
        // The cast fails with an exception if the home screen's banner controller is of another
        // kind.
        val banner = activity.homeScreen.getBannerController() as WindowBannerController
        println("=== Banner: provider ${banner.currentAdProvider.id}, paused=${banner.isPaused}, stub shown=${banner.isStubShown} \"${banner.stubTitle}\"")
    }

    private fun texts(dob: DisplayObject): List<String> {
        if (!dob.isVisible) return emptyList()
        // An empty text is dropped, so layout-only fields don't add blanks to the lists.
        if (dob is TextField) return if (dob.text.isEmpty()) emptyList() else listOf(dob.text)
        return if (dob is DisplayObjectContainer) dob.children.flatMap { texts(it) } else emptyList()
    }

    private fun printDob(dob: DisplayObject, indent: String) {
        // A hidden object is skipped together with its whole subtree.
        if (!dob.isVisible) return
        val text = if (dob is TextField) " \"${dob.text}\"" else ""
        println("$indent${dob.name ?: dob.javaClass.simpleName} x=${dob.x} y=${dob.y}$text")
        if (dob is DisplayObjectContainer) dob.children.forEach { printDob(it, "$indent  ") }
    }

    private fun printView(view: View, indent: String) {
        // The resource entry name is looked up only for views that have an id, since NO_ID has no
        // entry.
        val id = if (view.id != View.NO_ID) " #" + view.resources.getResourceEntryName(view.id) else ""
        println("$indent${view.javaClass.simpleName}$id ${view.width}x${view.height}")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
        }
    }

    companion object {
        /**
         * The names noteVillageInView watches for; other actors are ignored there.
         */
        private val ANIMALS = setOf("dog", "cow", "horse", "tractor", "grandma", "pig", "cat")
    }
}
