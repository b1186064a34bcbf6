/*
 * Shows one randomly chosen symbol image with random starting rotations, and plays a randomly
 * numbered baby animation when started. doStageAdded sizes the symbol from its measured content
 * and builds a hit rectangle anchored at its bottom centre, and tick advances the phase only while
 * the phase is 0.
 */
package welrivex.carriage

import kotlin.math.PI
import kotlin.math.max
import kotlin.random.Random
import randomutil.RandomUtils
import rs.lib.mp.pixi.DisplayUtil as DisplayBounds
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rectangle
import b7.ScreenMetrics
import welrivex.WelriVex
import streetsymbol.WelriVexSymbol
import symbols.SymbolSet
import text.TextUtil
import textures.TextureCatalog

class CarriageSymbol(welriVex: WelriVex) : WelriVexSymbol(welriVex, "CarriageSymbol", 0.35f) {

    init {
        setSize(85f)
        setOffset(11.975f)
        image = RandomUtils.pick(SymbolSet.main)
        skin = TextureCatalog.defaultSkin()
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Each view gets its own random angle from 0 up to 2π radians; checkNotNull throws if
        // either view is missing.
        checkNotNull(symbolView).rotation = (Random.nextFloat() * 360 * PI / 180).toFloat();
        checkNotNull(shadowView).rotation = (Random.nextFloat() * 360 * PI / 180).toFloat();

        val r1 = ScreenMetrics.density();
        val r2 = ScreenMetrics.density();
        val w = (30 * r1).toInt();
        val h = (30 * r2).toInt();

        val t = Point2()
        DisplayBounds.measureSize(content, t)
        width = t.x * scale
        height = t.y * scale
        // The hit area is never smaller than 30 density units on each side
        t.x = max(t.x, w / scale)
        t.y = max(t.y, h / scale)
        hitRect = Rectangle(-t.x / 2, -t.y, t.x, t.y)
    }

    private var tapCount = 0

    override fun doTap(e: InputEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun doInit() {
    }

    override fun doStart() {
        playAnimation("baby-" + TextUtil.toText(RandomUtils.randomInt(1, 10)), 0.7f)
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (currentPhase() == 0) {
            advancePhase(dt)
        }
    }
}
