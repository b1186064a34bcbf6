/*
 * Chooses and runs grandpa's scenes. Each start method builds a scene script and hands it to
 * runScript once grandpa's skeleton has loaded. Every scene's end calls release, which draws a
 * fresh pause. On each frame, update first lets endLoopingScene send a kite or umbrella scene
 * home. Then, while no script runs and grandpa is loaded and running, update counts the pause down
 * and lets startSceneOfTheDay pick a scene. The scenes that take mood share this one Mood object.
 */
package app.digging

import landscape.LandscapeContext
import mood.Mood
import p5.Log
import p5.Platform
import rs.lib.mp.gl.actor.ActorController
import village.entrance.EntranceSpawner
import village.entrance.WalkerActor
import x6.ActorScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs
import kotlin.random.Random

/**
 * Grandpa's controller: it runs his scenes one at a time as its child scripts. Asked by a start
 * method, or by itself after a pause of one to three minutes with grandpa free, when it picks a
 * scene of the season (in the rain the umbrella walk; with the dog in the village fetch; the kite
 * only in the wind; at night none). The kite and the umbrella walk go on until it ends them.
 * It keeps grandpa's mood, which the scenes read and change.
 */
open class SceneController(internal val grandpa: SpineActor) : ActorController(grandpa) {
    /**
     * One Mood lasts the controller's whole life and is passed to most scenes, so a change made by
     * one scene is seen by the next.
     */
    val mood = Mood()
    private val random = Random(Platform.randomSeed())
    /**
     * Milliseconds left before the next automatic scene. It is drawn at construction and again on
     * every release.
     */
    private var pauseLeft = nextPause()
    /**
     * Holds the looping scene that has already been sent home, so endLoopingScene queues the walk
     * home only once per scene.
     */
    private var sentHome: ActorScript? = null

    /**
     * The scene running now.
     */
    val currentScript: ActorScript? get() = script

    /**
     * Poses grandpa in the clip, looping, as when he rides a cart.
     */
    fun playAnimation(name: String) {
        // The clip is set inside whenLoaded, so a call made before grandpa loads takes effect once
        // he does. It plays on track 0 and loops.
        grandpa.whenLoaded { grandpa.spineObject.setAnimation(0, name, true) }
    }

    /**
     * The landscape's context (its wind, season and light).
     */
    fun getContext(): LandscapeContext = grandpa.landscapeView.context

    /**
     * The folder of the landscape's art.
     */
    fun getAssetDir(): String = grandpa.landscapeView.landscape.getBasePath()

    /**
     * Grandpa is free again: the pause before the next scene starts over.
     */
    fun release() {
        pauseLeft = nextPause()
    }

    /**
     * nextLong excludes its upper bound, so each pause is at least 60 000 ms and below 180 000 ms.
     */
    private fun nextPause(): Long = random.nextLong(PAUSE_MIN, PAUSE_MAX)

    /**
     * Runs the scene once grandpa is there; onDone hears when it ends.
     */
    internal fun startScene(scene: GrandpaActor, onDone: (() -> Unit)? = null) {
        // Grandpa must have loaded before runScript runs the scene as the controller's script.
        grandpa.whenLoaded {
            runScript(scene, object : ActorScriptListener {
                // release runs before onDone, so the next pause has already been drawn when the
                // caller hears that the scene ended.
                override fun onFinish(script: ActorScript) {
                    release()
                    onDone?.invoke()
                }
            })
        }
    }

    // The scenes. A variant's bit 0 starts grandpa at the scene's spot at once.

    fun startSnowman(variant: UInt, onDone: () -> Unit) = startScene(SnowmanActivity(this, grandpa, mood, variant), onDone)

    fun startCup(variant: UInt) = startScene(CoffeeSit(this, grandpa, mood, variant))

    /**
     * toUInt converts by bits, so a negative variant becomes a large unsigned number with bit 0
     * taken from the Int.
     */
    fun startSunbathe(variant: Int) = startScene(SunbatheActivity(this, grandpa, mood, variant.toUInt()))

    fun startArtist() = startScene(ArtistActor(this, grandpa))

    fun startBucket() = startScene(WellActor(this, grandpa))

    /**
     * On the bench: kind 0 idles and naps, 1 the guitar, 2 the balalaika, 3 a book.
     */
    fun startBenchActivity(kind: Int, variant: Int) = startScene(BenchResident(this, grandpa, kind, mood, variant))

    fun startBench() = startScene(BenchSit(this, grandpa, mood))

    fun startScythe() = startScene(MowerScene(this, grandpa, mood))

    /**
     * Pulls the pig across the village on the sled.
     */
    fun startSleigh(variant: Int) = withPig { startScene(SledCharacter(this, grandpa, mood, variant)) }

    fun startTamburin(variant: Int) = startScene(ShamanCharacter(this, grandpa, mood, variant))

    fun startAxe(variant: Int) = startScene(WoodcutterActor(this, grandpa, mood, variant))

    /**
     * At the pond, or in winter on its ice.
     */
    fun startFishing() {
        // isWinter compares the season's id with "winter". Any other id picks the pond scene.
        startScene(if (isWinter()) WinterFishingScene(this, grandpa, 0) else FishingFisherman(this, grandpa, 0))
    }

    fun startKite() = startScene(KiteScene(this, grandpa, 0))

    fun startTree(variant: Int) = startScene(AppleTreeScene(this, grandpa, mood, variant))

    /**
     * Kind 2 is yoga. startWorkout below draws kind 0 or 1 with nextInt(2).
     */
    fun startYoga(variant: Int) = startScene(FitnessActor(this, grandpa, 2, mood, variant.toUInt()))

    /**
     * The workout or the press, at random.
     */
    fun startWorkout(variant: Int) = startScene(FitnessActor(this, grandpa, random.nextInt(2), mood, variant.toUInt()))

    fun startSpade(variant: Int) = startScene(DiggingScene(this, grandpa, mood, variant.toUInt()))

    fun startMushroom(variant: Int) = startScene(MushroomPluckCharacter(this, grandpa, mood, variant))

    /**
     * Wanders about and thinks.
     */
    fun startThinking(variant: Int) = startScene(RainActor(this, grandpa, mood, variant))

    fun startPigChase() = withPig { startScene(RunningCharacter(this, grandpa)) }

    fun startSkating(variant: Int) = startScene(SkatingActor(this, grandpa, mood, variant))

    /**
     * Walks the garden under the umbrella.
     */
    fun startUmbrellaWalk() = startScene(IdleActivity(this, grandpa))

    /**
     * This and the two forms below only log a warning: no scene starts and the pause goes on
     * counting.
     */
    fun startSki(variant: Int) = Log.w("SceneController: this program has no ski scene")

    fun startSwim(duck: Boolean) = Log.w("SceneController: this program has no swim scene")

    fun startHouse() = Log.w("SceneController: this program has no house scene")

    private fun isWinter(): Boolean = getContext().season.seasonId == "winter"

    private fun isRaining(): Boolean = getContext().weather.sky.precipitation.isRain()

    /**
     * The village's dog while it walks the village (its walker out, not waiting away).
     */
    private fun dogInVillage(): SpineActor? {
        // Null when the view has no village part, its container has no child named "dog", or that
        // child is not a SpineActor.
        val dog = app.landscape.pond.VillageLife.find(grandpa.landscapeView)?.getContainer()?.getChildByNameOrNull("dog") as? SpineActor
        // The dog counts only while its script is an EntranceSpawner whose walker is a running
        // WalkerActor. The == true check also turns a null anywhere in that chain into false.
        return dog?.takeIf { ((it.script as? EntranceSpawner)?.walker as? WalkerActor)?.isRunning == true }
    }

    /**
     * Runs the start once the village's pig (whose script the scene drives) is there.
     */
    private fun withPig(start: () -> Unit) {
        // With no village part, nothing starts. Otherwise the start runs once the pig has loaded,
        // which may be after this call returns.
        val life = app.landscape.pond.VillageLife.find(grandpa.landscapeView) ?: return
        life.pigActor.whenLoaded(start)
    }

    /**
     * A scene for the time, season and weather.
     */
    private fun startSceneOfTheDay() {
        val context = getContext()
        // update has already drawn the next pause before calling this, so at night the next try
        // comes one full pause later.
        if (context.dayTime.isNight()) return
        if (isRaining()) {
            // Rain outranks every other choice except night.
            startUmbrellaWalk()
            return
        }
        // The dog check comes before the season lists, so while the dog walks the village, fetch
        // is always the pick.
        dogInVillage()?.let {
            startDogPlay(it, 0) {}
            return
        }
        // These four scenes are offered in every season. The pick is uniform over the final list,
        // so each extra season scene makes every entry rarer: in summer with wind there are 17
        // entries, each drawn with a chance of 1/17.
        val scenes = arrayListOf({ startAxe(0) }, { startBucket() }, { startThinking(0) }, { startCup(0u) })
        when (context.season.seasonId) {
            "winter" -> scenes.addAll(listOf({ startSnowman(0u) {} }, { startSkating(0) }, { startFishing() },
                { startSleigh(0) }, { startTree(0) }))
            else -> {
                // This branch covers every season id other than "winter". startBenchActivity draws
                // its kind from 0 to 3.
                scenes.addAll(listOf({ startBenchActivity(random.nextInt(4), 0) }, { startBench() }, { startArtist() },
                    { startWorkout(0) }, { startYoga(0) }, { startSpade(0) }, { startTree(0) }, { startPigChase() }))
                if (context.season.seasonId == "summer") {
                    scenes.addAll(listOf({ startFishing() }, { startSunbathe(0) }, { startScythe() }, { startTamburin(0) }))
                }
                if (context.season.seasonId == "autumn") scenes.add { startMushroom(0) }
                // The absolute value is used because windSpeed carries the wind's direction in its
                // sign. A windSpeed of -2.5, for example, counts as 2.5, which reaches KITE_WIND,
                // so the kite is offered.
                if (abs(context.windSpeed()) >= KITE_WIND) scenes.add { startKite() }
            }
        }
        // random(random) picks one of the lambdas, and the trailing () calls it.
        scenes.random(random)()
    }

    /**
     * Ends the kite once the wind or its time is over, and the umbrella walk once the rain or its
     * time is over: grandpa walks home (closing the umbrella) and goes in.
     */
    private fun endLoopingScene() {
        // Only a running GrandpaActor is checked, and only a KiteScene or an IdleActivity; any
        // other scene returns at the when.
        val scene = script as? GrandpaActor ?: return
        val weatherOver = when (scene) {
            is KiteScene -> abs(getContext().windSpeed()) < KITE_WIND
            is IdleActivity -> !isRaining()
            else -> return
        }
        // Returns when this scene was already sent home, or when its weather still holds and fewer
        // than SCENE_TIME seconds have passed. A kite at 200 s in steady wind is still sent home.
        if (scene === sentHome || !weatherOver && scene.elapsed < SCENE_TIME) return
        sentHome = scene
        // Drops the queued commands so that the walk home replaces them; the step already running
        // is left alone.
        scene.removeCmd()
        // Queues the walk home as codes: 14 routes along the graph to the door node, the umbrella
        // closes (umbrella walk only), 18 for the door, HOME_IN to go in, and 5 to finish.
        // Finishing then reaches release through startScene's listener.
        scene.addCmd(14, GrandpaActor.DOOR_NODE)
        if (scene is IdleActivity) scene.addCmd(GrandpaActor.UMBRELLA_CLOSE)
        scene.addCmd(18)
        scene.addCmd(GrandpaActor.HOME_IN)
        scene.addCmd(5)
    }

    /**
     * endLoopingScene runs every frame, even while a scene plays. The countdown runs only with no
     * script, isActive() false, the controller running and grandpa loaded.
     */
    override fun update(deltaMs: Long) {
        super.update(deltaMs)
        endLoopingScene()
        if (script != null || isActive() || !isRunning || !grandpa.isLoaded) return
        // At 16 ms frames, a pause takes between 3 750 and 11 250 frames to reach zero.
        pauseLeft -= deltaMs
        if (pauseLeft <= 0) {
            // release comes first, so the next pause is drawn even when startSceneOfTheDay starts
            // nothing, as at night.
            release()
            startSceneOfTheDay()
        }
    }

    companion object {
        private const val PAUSE_MIN = 60_000L
        private const val PAUSE_MAX = 180_000L

        /**
         * The wind (m/s) that a kite needs.
         */
        private const val KITE_WIND = 2f

        /**
         * The seconds of the kite and the umbrella walk, as long as the longest of the other scenes.
         */
        private const val SCENE_TIME = 180f
    }
}
