/*
 * Holds the current tunnel state, passes each change to registered listeners, and notifies Vpn
 * when the tunnel goes down.
 */
package ru.cyrefen.app

import java.util.concurrent.CopyOnWriteArrayList

import org.amnezia.awg.backend.Tunnel

class CyrefenTunnel : Tunnel {
    override fun getName(): String = "cyrefen"

    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    // Слушатели смены состояния туннеля.
    val listeners = CopyOnWriteArrayList<(Tunnel.State) -> Unit>()

    /**
     * State is stored first, so listeners that read state see the new value.
     */
    override fun onStateChange(newState: Tunnel.State) {
        state = newState
        for (l in listeners) l(newState)
        if (newState == Tunnel.State.DOWN) Vpn.onMainDown()
    }
}
