package ru.cyrefen.app

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/** Body for [Vpn.startMain]: raises the main tunnel UP with [config]. */
internal fun Vpn.startMainBlock(app: App, config: Config): Tunnel.State =
    app.backend.setState(app.tunnel, Tunnel.State.UP, config)
