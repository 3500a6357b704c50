/*
 * Suspend callable that starts supervision by delegating entirely to Vpn.supervise.
 */
package ru.cyrefen.app

/** запуск надзора */
internal class VpnStartSupervisor {
    suspend operator fun invoke() = Vpn.supervise()
}
