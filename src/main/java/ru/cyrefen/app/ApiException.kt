package ru.cyrefen.app

/** Сервер ответил ошибкой: [code] — HTTP-код (401 — сессия закончилась), message — текст сервера. */
class ApiException(val code: Int, message: String) : Exception(message)
