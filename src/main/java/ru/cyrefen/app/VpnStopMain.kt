package ru.cyrefen.app

import org.amnezia.awg.backend.Tunnel

/**
 * Переводит основной тоннель в DOWN. Возвращает новое состояние тоннеля; при ошибке —
 * Result.failure.
 */
internal class VpnStopMain(private val app: App) {
    /**
     * Exceptions never escape here, so callers must check the returned Result.
     */
    operator fun invoke(): Result<Tunnel.State> = runCatching {
        // A null or non-Tunnel app.tunnel throws in the cast and becomes a failure.
        app.backend.setState(app.tunnel as Tunnel, Tunnel.State.DOWN, null)
    }
}
