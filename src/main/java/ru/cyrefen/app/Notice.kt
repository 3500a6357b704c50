package ru.cyrefen.app

/** Объявление с сервера для главного экрана и уведомлений. */
data class Notice(val text: String)
