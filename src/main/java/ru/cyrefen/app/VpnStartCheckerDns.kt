package ru.cyrefen.app

import java.net.InetAddress

/**
 * Any lookup failure gives false instead of an exception.
 */
internal suspend fun Vpn.resolveDomain(): Boolean = runCatching {
    InetAddress.getByName("www.google.com")
    true
}.getOrDefault(false)
