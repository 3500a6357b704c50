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
        app.backend.setState(app.tunnel, Tunnel.State.DOWN, null)
    }
}
