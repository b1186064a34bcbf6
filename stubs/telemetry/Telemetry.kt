package telemetry

/**
 * Stand-in for the telemetry service (not rebuilt): it is never ready and never enabled.
 */
object Telemetry {
    class Service {
        val isEnabled = false
    }

    val service = Service()

    fun isReady(): Boolean = false
}
