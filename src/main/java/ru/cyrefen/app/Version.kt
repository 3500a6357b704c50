/*
 * Bundles a version's code, name, APK URL and an optional Notice.
 */
package ru.cyrefen.app

data class Version(val code: Int, val name: String, val apkUrl: String, val notice: Notice?)
