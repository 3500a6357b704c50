package ru.cyrefen.app

/** стоп основного тоннеля */
internal class VpnSuperviseStop {
    /**
     * Suspends until Vpn.stopMain finishes and returns its result unchanged.
     */
    suspend operator fun invoke() = Vpn.stopMain()
}
