/*
 * Lists the actors found in a landscape's view. Before start and after dispose, getList returns an
 * empty list, and it does the same once the landscape is disposed. In between, it walks the view
 * tree depth first, each parent before its children, and collects every Actor, including actors
 * nested inside other actors. Each call builds a new list.
 */
package app.landscape.pond

import landscape.Landscape
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The things that live in a landscape by themselves, once started: the actors in its view, in
 * the order they are drawn.
 */
class AmbientObjects(private val landscape: Landscape) {
    private var started = false

    fun start() {
        started = true
    }

    fun getList(): List<Actor> {
        if (!started || landscape.isDisposed) return emptyList()
        val result = ArrayList<Actor>()
        collect(landscape.getView(), result)
        return result
    }

    private fun collect(dob: DisplayObject, result: MutableList<Actor>) {
        if (dob is Actor) result.add(dob)
        if (dob is DisplayObjectContainer) for (child in dob.children) collect(child, result)
    }

    fun dispose() {
        started = false
    }
}
