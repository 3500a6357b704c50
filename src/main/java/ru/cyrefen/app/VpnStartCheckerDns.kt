package ru.cyrefen.app

import java.net.InetAddress

/**
 * Any lookup failure gives false instead of an exception.
 */
private suspend fun resolvesGoogle(): Boolean = runCatching {
    InetAddress.getByName("www.google.com")
    true
}.getOrDefault(false)
