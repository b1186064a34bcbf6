package main

/**
 * The main window's model, under the name the screen's buttons use.
 */
typealias AppView = app.MainModel
