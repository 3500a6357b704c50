/*
 * Groups twelve read-only values; equals, copy and toString are generated, and four fields may be
 * null.
 */
package ru.cyrefen.app

data class Status(
    val active: Boolean,
    val plan: String?,
    val freeMode: Boolean,
    val premium: Boolean,
    val expiresAt: String?,
    val daysLeft: Int,
    val deviceLimit: Int,
    val devicesUsed: Int,
    val supportUnread: Int,
    val reserve: String?,
    val notice: Notice?,
    val versionCode: Int,
)
