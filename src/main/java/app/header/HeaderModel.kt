/*
 * Wraps the window's main model and hands it to the header through getModel.
 */
package app.header

import app.MainModel

/**
 * What the header shows and acts on: the main model of its window.
 */
class HeaderModel(private val model: MainModel) {
    fun getModel(): MainModel = model
}
