/*
 * Holds the village's route graph, node ids with (x, z) positions joined by edges, built once on
 * first access, and draws it as a debug overlay inside the life part's container.
 * updateDebugVisibility compares the "navGraph" JSON flag (or the forced flag) with the last
 * applied state. The first time it turns on, it creates a line actor per edge and a labelled disk
 * actor per node. Later toggles only flip the visibility of children named "debug_edge" or
 * "debug_node". It needs the landscape's info, life container and projector to be ready.
 */
package app.landscape.pond

import font.Fonts
import j6.Position
import nav.WorldPoints
import rs.lib.mp.json.getBoolean
import rs.lib.mp.pixi.Disk
import rs.lib.mp.pixi.LineObject
import text.TextFactory
import text.TextStyle
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class NavGraphOverlay(private val landscape: LandscapeScene) {
    /**
     * The last applied state; it starts false, so a first call with the flag off changes nothing.
     */
    private var navGraphVisible = false

    /**
     * Built on first read, whether from the landscape's navGraph or from drawing, and the same
     * instance is returned afterwards.
     */
    val graph: WorldPoints by lazy(::buildGraph)

    // Nodes are placed at (world x, world z), edges connect node ids.
    private fun buildGraph(): WorldPoints {
        // Every node is added before any edge so that edges can refer to existing ids; ids are
        // arbitrary labels, not array indexes.
        val graph = WorldPoints()
        graph.addNode(24, Position(-1249.9999f, 325f))
        graph.addNode(5, Position(-250f, 319f))
        graph.addNode(0, Position(-124.99999f, 319f))
        graph.addNode(23, Position(15.624999f, 317f))
        graph.addNode(1, Position(215.62498f, 317f))
        graph.addNode(21, Position(601.56244f, 333f))
        graph.addNode(22, Position(1437.4999f, 382f))
        graph.addNode(33, Position(-878f, 393f))
        graph.addNode(12, Position(-371.87497f, 500f))
        graph.addNode(14, Position(-429.68747f, 580f))
        graph.addNode(15, Position(-437.49997f, 650f))
        graph.addNode(20, Position(198.43748f, 505f))
        graph.addNode(13, Position(223.43748f, 575f))
        graph.addNode(11, Position(210.93748f, 650f))
        graph.addNode(10, Position(-343.74997f, 650f))
        graph.addNode(29, Position(517.18744f, 650f))
        graph.addNode(30, Position(703.12494f, 650f))
        graph.addNode(31, Position(1249.9999f, 660f))
        graph.addNode(32, Position(2812.4998f, 680f))
        graph.addNode(37, Position(-1312.4999f, 690f))
        graph.addNode(38, Position(-1718.7499f, 690f))
        graph.addNode(39, Position(-2343.7498f, 690f))
        graph.addNode(25, Position(328.12497f, 520f))
        graph.addNode(26, Position(421.87497f, 520f))
        graph.addNode(26, Position(421.87497f, 520f))
        graph.addNode(27, Position(0f, 680f))
        graph.addNode(28, Position(993.74994f, 616f))
        graph.addNode(9, Position(-304.68747f, 455f))
        graph.addNode(34, Position(-129.68748f, 455f))
        graph.addNode(2, Position(70.31249f, 455f))
        graph.addNode(3, Position(150f, 455f))
        graph.addNode(18, Position(280f, 455f))
        graph.addNode(40, Position(400f, 445f))
        graph.addNode(35, Position(-192.18748f, 363f))
        graph.addNode(7, Position(-276f, 357f))
        graph.addNode(8, Position(-430f, 428f))
        graph.addNode(41, Position(-343.74997f, 455f))
        graph.addNode(36, Position(-507.81247f, 569f))
        graph.addEdge(0, 23)
        graph.addEdge(23, 1)
        graph.addEdge(1, 21)
        graph.addEdge(21, 22)
        graph.addEdge(0, 2)
        graph.addEdge(2, 3)
        graph.addEdge(3, 1)
        graph.addEdge(24, 5)
        graph.addEdge(5, 0)
        graph.addEdge(5, 7)
        graph.addEdge(5, 8)
        graph.addEdge(7, 41)
        graph.addEdge(8, 9)
        graph.addEdge(9, 41)
        graph.addEdge(41, 36)
        graph.addEdge(9, 34)
        graph.addEdge(34, 2)
        graph.addEdge(3, 18)
        graph.addEdge(18, 40)
        graph.addEdge(8, 33)
        graph.addEdge(34, 35)
        graph.addEdge(9, 12)
        graph.addEdge(12, 14)
        graph.addEdge(14, 15)
        graph.addEdge(15, 10)
        graph.addEdge(10, 11)
        graph.addEdge(15, 11)
        graph.addEdge(11, 29)
        graph.addEdge(29, 30)
        graph.addEdge(30, 31)
        graph.addEdge(31, 32)
        graph.addEdge(15, 37)
        graph.addEdge(37, 38)
        graph.addEdge(38, 39)
        graph.addEdge(11, 13)
        graph.addEdge(13, 20)
        graph.addEdge(20, 3)
        graph.addEdge(20, 25)
        graph.addEdge(25, 26)
        return graph
    }

    /**
     * Throws IllegalStateException if the landscape has no info yet; also requires the life part's
     * container.
     */
    fun updateDebugVisibility() {
        val info = checkNotNull(landscape.getInfo())
        val isNavGraphEnabled = getBoolean(info.customJson, "navGraph", false) || landscape.isNavGraphForced
        // Unchanged state means nothing to do, which keeps repeated info changes cheap.
        if (navGraphVisible == isNavGraphEnabled) {
            return
        }
        navGraphVisible = isNavGraphEnabled
        var hasDebugActors = false
        val life = landscape.life.requireContainer()
        // Existing debug actors are found by name, so their visibility is flipped without
        // recreating them.
        for (child in life.children) {
            if (child.name == "debug_edge" || child.name == "debug_node") {
                child.visible = isNavGraphEnabled
                hasDebugActors = true
            }
        }
        // Actors are built only when turning on for the first time; turning off, or turning on
        // again, stops here.
        if (!isNavGraphEnabled || hasDebugActors) {
            return
        }

        // Edge endpoints are turned into screen coordinates once, using the projector current at
        // this moment.
        val projector = landscape.getProjector()
        val graph = graph
        for (edgeI in 0 until graph.getEdgeCount()) {
            val edge = checkNotNull(graph.getEdge(edgeI))
            val fromPosition = graph.getNode(edge.getFrom()).getPosition()
            val toPosition = graph.getNode(edge.getTo()).getPosition()
            val line = LineObject()
            line.setColor(0xFFFFFF)
            line.setAlpha(0.15f)
            // Position values hold world x at index 0 and world z at index 1; screen Y uses world
            // y 0, so each line lies on the ground.
            line.start =
                Position(
                    projector.worldToScreenX(fromPosition.getValues()[0], fromPosition.getValues()[1]),
                    projector.worldToScreenY(0f, fromPosition.getValues()[1]),
                )
            line.end =
                Position(
                    projector.worldToScreenX(toPosition.getValues()[0], toPosition.getValues()[1]),
                    projector.worldToScreenY(0f, toPosition.getValues()[1]),
                )
            line.lineWidth = 1f
            val lineActor = LandscapeActor(landscape.getView(), line)
            lineActor.name = "debug_edge"
            life.addChild(lineActor)
        }

        // Unlike edges, node disks are placed in world coordinates with z-order updates, so they
        // sort among the life part's children.
        for ((nodeId, nodeValue) in graph.getNodes()) {
            val position = nodeValue.getPosition()
            val nodeSprite = Disk()
            nodeSprite.setColor(0xFFFFFF)
            nodeSprite.setAlpha(0.15f)
            nodeSprite.radius = 15f
            val nodeActor = LandscapeActor(landscape.getView(), nodeSprite)
            nodeActor.name = "debug_node"
            nodeActor.setZOrderUpdateEnabled(true)
            nodeActor.setWorldX(position.getValues()[0])
            nodeActor.setWorldY(0f)
            nodeActor.setWorldZ(position.getValues()[1])
            life.addChild(nodeActor)

            val textStyle = TextStyle(Fonts.getDefault(), 25)
            val textField = TextFactory.create(textStyle)
            // Node ids come out as Numbers and are shown as integers, e.g. 24 → "24".
            textField.setText((nodeId as Number).toInt().toString())
            // With radius 15 the label sits at x -7.5 and y -11.25, roughly centred on the disk.
            textField.setX(-nodeSprite.radius / 2)
            textField.setY(-nodeSprite.radius * 6 / 8)
            textField.setPivotY(nodeSprite.getPivotY())
            textField.setColor(0)
            textField.setAlpha(0.7f)
            textField.fontMetrics
            nodeActor.addChild(textField)
        }
    }
}
