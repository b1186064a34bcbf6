package landscape

import c7.Ticker

/**
 * Where the actors come into a landscape: its [timer] times their coming and going.
 */
class SpawnArea(val timer: Ticker)
