/*
 * After cancelling the supervisor, it takes Vpn.lock, reports a user stop, stops both tunnels and
 * sets mode OFF.
 */
package ru.cyrefen.app

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.withLock

internal suspend fun disconnectBody() {
    Vpn.supervisor?.cancelAndJoin()

    Vpn.lock.withLock {
        Vpn.reportStop("user")

        Reserve.stop(App.instance)
        Vpn.stopMain()
        Vpn.mode = Vpn.Mode.OFF
    }
}
