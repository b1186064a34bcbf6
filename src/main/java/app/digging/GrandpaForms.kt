/*
 * Gives GrandpaActor, VillageLife and several engine types (Position, Transform, SpineObject,
 * SpineActor, LandscapeView, LandscapeContext) the other names and call forms that the scene code
 * uses. Each form forwards to one existing member and keeps no state of its own: a getter reads
 * the member on every call, and a setter writes straight through to it. Only a few forms add
 * logic. nextIntIn turns an inclusive range into Random's exclusive one. ChickenCall scans the
 * village container to feed chickens. Transform.value computes a vector length, and ViewBounds
 * wraps the view's size as a rectangle.
 */
package app.digging

import app.landscape.pond.VillageLife
import farm.ChickenScript
import j6.Position
import j6.Transform
import landscape.LandscapeContext
import landscape.LandscapeView
import nav.WorldPoints
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PointMapper
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderBatch
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.random.Random

// The members of GrandpaActor, the village and the engine types under the other names and call
// forms that the scenes use.

val GrandpaActor.variant: UInt get() = startFlags
/**
 * appearFlags, spawnFlags and flags all read the same startFlags as variant. None of them can be
 * set through these forms.
 */
val GrandpaActor.appearFlags: UInt get() = startFlags
val GrandpaActor.spawnFlags: UInt get() = startFlags
val GrandpaActor.flags: UInt get() = startFlags
/**
 * The actor parameter defaults to the receiver. So g.getVariant() reads g's startFlags, while
 * g.getVariant(other) reads other's.
 */
fun GrandpaActor.getVariant(actor: GrandpaActor = this): UInt = actor.startFlags

/**
 * The turn style ([GrandpaActor.facingMode]) under its other names.
 */
fun GrandpaActor.setInitialMode(value: Int) {
    facingMode = value
}

/**
 * setActorType writes facingMode as well, the same field that setInitialMode writes. There is no
 * separate type field.
 */
fun GrandpaActor.setActorType(value: Int) {
    facingMode = value
}

/**
 * wASId is a third name for facingMode: reading it returns the turn style, and writing it does the
 * same as setInitialMode.
 */
var GrandpaActor.wASId: Int
    get() = facingMode
    set(value) {
        facingMode = value
    }

fun GrandpaActor.setDirection(value: Int) {
    direction = value
}

fun GrandpaActor.updateDirectionWithDefaults() = updateDirection()
fun GrandpaActor.getWalkSpeed(): Float = walkSpeed
fun GrandpaActor.getBaseTimeScale(): Float = baseTimeScale

/**
 * setSpeedMultiplier below writes this same moveSpeedScale, so the two names cannot hold different
 * values.
 */
fun GrandpaActor.setMoveSpeedScale(value: Float) {
    moveSpeedScale = value
}

fun GrandpaActor.setSpeedMultiplier(value: Float) = setMoveSpeedScale(value)
/**
 * getVelocity and transform return the velocity object itself rather than a new one. Writing to
 * its values therefore changes the actor's motion directly.
 */
fun GrandpaActor.getVelocity(): Transform = velocity
val GrandpaActor.transform: Transform get() = velocity
fun GrandpaActor.getWorldPos(): Position = worldPos

/**
 * Where grandpa (and what he holds) is.
 */
val GrandpaActor.itemHeld: Position get() = worldPos
fun GrandpaActor.getRng(): Random = rng
fun GrandpaActor.getRouteGraph(): WorldPoints = routeGraph

/**
 * Routes on the graph given (as [nodesFor] makes from the village's).
 */
fun GrandpaActor.setRouteNodes(graph: WorldPoints) {
    // The new graph replaces routeGraph, so every route queued after this call is planned on it.
    routeGraph = graph
}

/**
 * sceneContext is the actor's landscape property, the VillageLife part, and routeMap on that part
 * is its navGraph.
 */
val GrandpaActor.sceneContext: VillageLife get() = landscape
val VillageLife.routeMap: WorldPoints get() = navGraph

/**
 * The line through the nodes of the ids, in order.
 */
fun WorldPoints.nodesFor(ids: List<Int>): WorldPoints = createPath(ids)
/**
 * nearestPoint forwards to snap on the same graph.
 */
fun WorldPoints.nearestPoint(p: Position): Position = snap(p)

/**
 * addState and addParamCmd both only queue a (code, param) command through addCmd; param defaults
 * to 0. Neither applies the state at once; requestState below does that.
 */
fun GrandpaActor.addState(code: Int, param: Int = 0) = addCmd(code, param)
fun GrandpaActor.addParamCmd(code: Int, param: Int = 0) = addCmd(code, param)
fun GrandpaActor.addCmdWithDefaults(code: Int) = addCmd(code)
/**
 * removeCmds passes its filter through unchanged. removeCmdWithDefaults calls removeCmd with its
 * default filter.
 */
fun GrandpaActor.removeCmds(filter: (Pair<Int, Int>) -> Boolean) = removeCmd(filter)
fun GrandpaActor.removeCmdWithDefaults() = removeCmd()

/**
 * Drops the queued route and commands; the step running ends first.
 */
fun GrandpaActor.skipRouteCommand() = removeCmd()
fun GrandpaActor.addRouteToNodeWithDefaults(node: Int): Int = addRouteToNode(node)

/**
 * Ends the scene without playing it.
 */
fun GrandpaActor.runPendingScript() = finish()

/**
 * stateIndex reads and writes stateParam, the parameter of the running command, not its code
 * (state2).
 */
var GrandpaActor.stateIndex: Int
    get() = stateParam
    set(value) {
        stateParam = value
    }

fun GrandpaActor.getState2(): Int = state2
fun GrandpaActor.getStateParam(): Int = stateParam
/**
 * requestState and setStateWithDefaults apply the state immediately through applyState with param
 * 0, instead of queueing it.
 */
fun GrandpaActor.requestState(state: Int) = applyState(state, 0)
fun GrandpaActor.setStateWithDefaults(state: Int) = applyState(state, 0)
fun GrandpaActor.simpleStateUpdateWaitTrackWithDefaults(track: Int, dt: Float) = simpleStateUpdateWaitTrack(track, dt)
/**
 * simpleStateUpdate is simpleStateUpdateMove under another name: it runs the next command once
 * isDone returns true.
 */
fun GrandpaActor.simpleStateUpdate(dt: Float, isDone: () -> Boolean) = simpleStateUpdateMove(dt, isDone)
/**
 * Passes only track, name and loop, so any remaining playAnimation parameters keep their defaults.
 */
fun GrandpaActor.playAnimationWithDefaults(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
    playAnimation(track, name, loop)

/**
 * track returns the array of per-track entries itself, so writes to it are seen by the actor.
 */
val GrandpaActor.track: Array<SpineTrackEntry?> get() = trackEntries
val GrandpaActor.currentAnimations: Array<String> get() = animNames
/**
 * getTurnAnimSequence2 returns animNames, the same per-track clip name array as currentAnimations.
 */
fun GrandpaActor.getTurnAnimSequence2(): Array<String> = animNames
val GrandpaActor.spine: SpineObject get() = spineObject

/**
 * Grandpa's actor under the scenes' other names for it.
 */
val GrandpaActor.container: SpineActor get() = actor
val GrandpaActor.content: SpineActor get() = actor
val GrandpaActor.glActor: SpineActor get() = actor
val GrandpaActor.displayObject: SpineActor get() = actor

/**
 * createSpineActor, loadSkeleton and playItemAnimation all make a prop through createProp. Only
 * loadSkeleton passes an onLoaded callback.
 */
fun GrandpaActor.createSpineActor(name: String, anim: String, scale: Float): SpineActor = createProp(name, anim, scale)
fun GrandpaActor.loadSkeleton(name: String, anim: String, scale: Float, onLoaded: ((SpineActor) -> Unit)? = null): SpineActor =
    createProp(name, anim, scale, onLoaded)
fun GrandpaActor.playItemAnimation(name: String, anim: String, scale: Float): SpineActor = createProp(name, anim, scale)

/**
 * attachItemToHand2 passes all nine arguments to attachItem. attachSprite and addItem below pass
 * only the first six and leave the rest to attachItem's defaults.
 */
fun GrandpaActor.attachItemToHand2(hand: Int, layer: Int, name: String, a: Float, scaleX: Float, offset: Position,
                                   pivot: Position, b: Float, rotation: Float) =
    attachItem(hand, layer, name, a, scaleX, offset, pivot, b, rotation)

fun GrandpaActor.attachSprite(hand: Int, layer: Int, name: String, a: Float, scaleX: Float, offset: Position) =
    attachItem(hand, layer, name, a, scaleX, offset)

fun GrandpaActor.addItem(hand: Int, layer: Int, name: String, a: Float, scaleX: Float, offset: Position) =
    attachItem(hand, layer, name, a, scaleX, offset)

fun GrandpaActor.setHideThreshold(value: Float) {
    hideThreshold = value
}

/**
 * Takes the attachment out of the slot (shown from the actor named).
 */
fun GrandpaActor.removeAttachment(actorName: String, slot: String) = spineObject.setAttachment(slot, null)

/**
 * target defaults to null and is passed through to setHeadVariation as given.
 */
fun GrandpaActor.applyHeadVariation(variation: GrandpaActor.HeadVariation, target: SpineActor? = null) =
    setHeadVariation(variation, target)

// The logging flag under its names.
fun GrandpaActor.isLogEnabled(): Boolean = isVerbose
fun GrandpaActor.log(): Boolean = isVerbose
fun GrandpaActor.isTraced(): Boolean = isVerbose
fun GrandpaActor.isDebugging(): Boolean = isVerbose
fun GrandpaActor.isDebugLogging(): Boolean = isVerbose
fun GrandpaActor.isTraceEnabled(): Boolean = isVerbose
val GrandpaActor.isDebugEnabled: Boolean get() = isVerbose
val GrandpaActor.verbose: Boolean get() = isVerbose

/**
 * A number from `from` to `to`, both included.
 */
fun Random.nextIntIn(from: Int, to: Int): Int = nextInt(from, to + 1)

// The village as the scenes see it.

/**
 * The pig, whom grandpa chases or pulls on the sled.
 */
val VillageLife.spriteActor: SpineActor get() = pigActor

/**
 * The road's nodes, and those of the lane behind the garden.
 */
val VillageLife.actorsWhenRunning: List<Int> get() = candidateIds
/**
 * actorsWhenIdle is the node list of the lane behind the garden (otherIds). actorsWhenRunning is
 * the road's list plus, per its comment, the lane's.
 */
val VillageLife.actorsWhenIdle: List<Int> get() = otherIds

/**
 * Keeps the built snowman on the landscape.
 */
fun VillageLife.addSpineObject(spineObject: SpineObject?) = setSnowmanSpine(spineObject)
/**
 * contentContainer calls getContainer on every read rather than caching the result.
 */
val VillageLife.contentContainer get() = getContainer()
/**
 * The !! throws a NullPointerException when the landscape's info is null.
 */
val VillageLife.info get() = getLandscape().info!!

/**
 * The yard's chickens, as the bench scene calls them to be fed.
 */
val VillageLife.weather: ChickenCall get() = ChickenCall(this)

/**
 * Holds only the VillageLife it was made with. A new ChickenCall is built on every read of
 * weather, so nothing carries over between calls.
 */
class ChickenCall(private val life: VillageLife) {
    /**
     * Calls the chickens to peck about the node.
     */
    fun setRainLevel(node: Int) {
        // Takes the node's position from navGraph and scans only the container's direct children.
        // Each SpineActor whose script is a ChickenScript is told to feed at that point. The safe
        // casts skip every other child.
        val p = life.navGraph.getNode(node).position
        for (child in life.getContainer().children) ((child as? SpineActor)?.script as? ChickenScript)?.feedAt(p)
    }
}

// Engine types.

var Position.x: Float
    get() = coords[0]
    set(value) {
        coords[0] = value
    }

/**
 * Position holds a ground point as two numbers: x at coords[0] and z at coords[1]. There is no y
 * slot, unlike Transform below.
 */
var Position.z: Float
    get() = coords[1]
    set(value) {
        coords[1] = value
    }

fun Position.values(): FloatArray = coords
fun Position.coords(): FloatArray = coords
/**
 * offset forwards to add, so it returns whatever add produces from the two points.
 */
fun Position.offset(p: Position): Position = add(p)
/**
 * Builds a new Position from the two coordinates, so later changes to the copy do not reach the
 * original.
 */
fun Position.copy(): Position = Position(coords[0], coords[1])

/**
 * Transform holds three values (x, y, z). Its z is therefore values[2], whereas Position's z is
 * coords[1].
 */
var Transform.x: Float
    get() = values[0]
    set(value) {
        values[0] = value
    }

var Transform.z: Float
    get() = values[2]
    set(value) {
        values[2] = value
    }

/**
 * The length (of a velocity: the speed).
 */
val Transform.value: Float get() = sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])

fun SpineObject.setDefaultMix(value: Float) {
    defaultMix = value
}

fun SpineObject.setUseCulling(value: Boolean) {
    useCulling = value
}

/**
 * setTexture writes the batch's mapper field; null is allowed.
 */
fun RenderBatch.setTexture(value: PointMapper?) {
    mapper = value
}

/**
 * Returns the actor's physicsBody list itself, so changes to it act on the actor.
 */
fun Actor.getPhysicsBody(): MutableList<Long> = physicsBody

fun LandscapeView.getRenderer(): MpPixiRenderer = renderer
fun LandscapeView.getLandscapeContext(): LandscapeContext = context
/**
 * stageModel is the context's momentModel, read fresh on every access.
 */
val LandscapeView.stageModel get() = context.momentModel

/**
 * The season of the landscape (its seasonId).
 */
val LandscapeContext.info get() = season

/**
 * The side the wind blows to: its sign.
 */
fun LandscapeContext.getWindDirection(): Float = sign(windSpeed())

/**
 * The view's area on the screen, from its origin to its far corner.
 */
fun LandscapeView.bounds(): ViewBounds = ViewBounds(Rectangle(0f, 0f, getWidth(), getHeight()))

/**
 * Holds only the rectangle. bounds() builds one starting at (0, 0), so its far edge equals the
 * view's size.
 */
class ViewBounds(val corner: Rectangle)

/**
 * For bounds(), the right edge equals the view's width, because the rectangle starts at 0.
 */
fun Rectangle.maxX(): Float = right

// The loading settings of a spine actor under the names the scenes use.

fun SpineActor.setAnimationName(name: String) = setDefaultAnimation(name)
/**
 * setAnimationName and setInitialAnimation both set the default animation. load and onLoaded both
 * register the callback through whenLoaded.
 */
fun SpineActor.setInitialAnimation(name: String) = setDefaultAnimation(name)
fun SpineActor.load(callback: () -> Unit) = whenLoaded(callback)
fun SpineActor.onLoaded(callback: () -> Unit) = whenLoaded(callback)

var SpineActor.atlas: String?
    get() = atlasName
    set(value) {
        atlasName = value
    }

/**
 * The getter reads the skin name from the loaded skeleton, while the setter goes through
 * setSkinName rather than writing to the skeleton directly.
 */
var SpineActor.skin: String
    get() = spineObject.skeleton.skinName
    set(value) = setSkinName(value)

var SpineActor.skeletonFiles: Array<String>
    get() = skeletonNames
    set(value) {
        skeletonNames = value
    }

var SpineActor.defaultAnim: String?
    get() = defaultAnimation
    set(value) {
        defaultAnimation = value
    }
