/*
 * Suspend callable that stops the reserve by passing its app to Reserve.stop.
 */
package ru.cyrefen.app

/** стоп резерва */
internal class VpnStopReserve(private val app: App) {
    suspend operator fun invoke() = Reserve.stop(app)
}
