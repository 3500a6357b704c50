/*
 * Stand-in for the app's backend, the server behind BuildConfig.API_BASE, which can't be had here:
 * a small working replacement on loopback that answers every call Api makes, with accounts read
 * from stubs/host/accounts.json and kept in memory. Not part of the app.
 */
package ru.cyrefen.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(port: Int = 0, dataFile: File = File("stubs/host/accounts.json")) {

    class Account(val code: String, json: JSONObject) {
        val tokens = mutableSetOf<String>()
        val plan: String? = json.optString("plan").ifEmpty { null }
        @Volatile var expiresAt: Instant? =
            if (json.has("days")) Instant.now().plus(Duration.ofDays(json.getLong("days"))) else null
        val freeMode = json.optBoolean("freeMode")
        val premium = json.optBoolean("premium")
        val deviceLimit = json.optInt("deviceLimit", 1)
        val devicesUsed = json.optInt("devicesUsed")
        @Volatile var supportUnread = json.optInt("supportUnread")
        val notice: String? = json.optString("notice").ifEmpty { null }
        val reserve: String? = json.optJSONObject("reserve")?.toString()
        val handshake = json.optBoolean("handshake", true)
        val privateKey = key()
        val serverKey = key()

        fun active() = freeMode || expiresAt?.isAfter(Instant.now()) == true
    }

    private val data = JSONObject(dataFile.readText())

    /** The newest version: code, name, notice. */
    val version: JSONObject = data.getJSONObject("version")
    val accounts = CopyOnWriteArrayList<Account>()
    private val trialsByInstall = mutableMapOf<String, Account>()

    /** Every report event that arrived, with the code of the account that sent it. */
    val reports = CopyOnWriteArrayList<JSONObject>()

    private var server: HttpServer? = null
    var port = port
        private set
    val base get() = "http://127.0.0.1:$port"

    init {
        val list = data.getJSONArray("accounts")
        for (i in 0 until list.length()) {
            val j = list.getJSONObject(i)
            accounts += Account(j.getString("code"), j).apply { j.optString("token").ifEmpty { null }?.let { tokens += it } }
        }
    }

    /** Off: the port refuses connections, as a backend that can't be reached. */
    var online: Boolean
        get() = server != null
        set(on) {
            if (on == online) return
            if (!on) {
                server!!.stop(0)
                server = null
                return
            }
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16).apply {
                createContext("/") { ex -> answer(ex) }
                start()
            }
            port = server!!.address.port
        }

    fun account(code: String) = accounts.first { it.code == code }

    private fun answer(ex: HttpExchange) {
        val (status, body) = try {
            route(ex)
        } catch (e: Exception) {
            500 to JSONObject().put("error", "Ошибка сервера: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val uri = ex.requestURI
        val body = ex.requestBody.use { String(it.readBytes()) }.ifEmpty { "{}" }
        when (uri.path) {
            "/api/login" -> {
                val code = JSONObject(body).optString("code").trim()
                val acc = accounts.firstOrNull { it.code.equals(code, ignoreCase = true) }
                    ?: return 404 to error("Код не найден. Проверьте его и попробуйте ещё раз.")
                return 200 to session(acc)
            }
            "/api/trial" -> {
                val install = JSONObject(body).optString("installId")
                if (install.isEmpty()) return 400 to error("Нет идентификатора устройства.")
                synchronized(trialsByInstall) {
                    if (install in trialsByInstall) return 409 to error("Пробный период на этом устройстве уже был.")
                    val t = data.getJSONObject("trial")
                    val acc = Account("T" + (100000 + SecureRandom().nextInt(900000)), t)
                    accounts += acc
                    trialsByInstall[install] = acc
                    return 200 to session(acc)
                }
            }
            "/api/version" -> return 200 to version()
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val acc = accounts.firstOrNull { token in it.tokens }
            ?: return 401 to error("Сессия закончилась. Войдите снова.")
        return when (uri.path) {
            "/api/status" -> 200 to status(acc)
            "/api/config" ->
                if (!acc.active()) 403 to error("Подписка закончилась. Продлите её в кабинете.")
                else 200 to JSONObject().put("config", config(acc))
            "/api/cabinet" -> {
                val page = query(uri)["page"] ?: "lk"
                200 to JSONObject().put("url", "$base/cabinet/$page?token=$token")
            }
            "/api/report" -> {
                val events = JSONObject(body).getJSONArray("events")
                for (i in 0 until events.length()) {
                    val ev = events.getJSONObject(i).put("account", acc.code)
                    reports += ev
                    println("backend: report $ev")
                }
                200 to JSONObject().put("ok", true)
            }
            else -> 404 to error("Нет такого метода.")
        }
    }

    private fun session(acc: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        synchronized(acc.tokens) { acc.tokens += token }
        return JSONObject().put("token", token).put("code", acc.code)
    }

    private fun status(acc: Account): JSONObject {
        val left = acc.expiresAt?.let { Duration.between(Instant.now(), it).toHours() }
        val notice = acc.notice?.let { JSONObject().put("text", it) }
        return JSONObject()
            .put("active", acc.active())
            .put("plan", acc.plan ?: JSONObject.NULL)
            .put("freeMode", acc.freeMode)
            .put("premium", acc.premium)
            .put("expiresAt", acc.expiresAt?.toString() ?: JSONObject.NULL)
            .put("daysLeft", if (left == null || left < 0) 0 else (left + 23) / 24)
            .put("deviceLimit", acc.deviceLimit)
            .put("devicesUsed", acc.devicesUsed)
            .put("supportUnread", acc.supportUnread)
            .put("reserve", acc.reserve ?: JSONObject.NULL)
            .put("notice", notice ?: JSONObject.NULL)
            .put("versionCode", version.getInt("code"))
    }

    private fun version(): JSONObject {
        return JSONObject(version.toString()).put("apkUrl", "$base/download/cyrefen-${version.getString("name")}.apk")
    }

    /** The account's main tunnel: its peer's Endpoint is this machine, unless the account brings no handshake. */
    private fun config(acc: Account) = buildString {
        append("[Interface]\nPrivateKey = ${acc.privateKey}\nAddress = 10.66.${accounts.indexOf(acc)}.2/32\n\n")
        append("[Peer]\nPublicKey = ${acc.serverKey}\nAllowedIPs = 0.0.0.0/0\n")
        if (acc.handshake) append("Endpoint = 127.0.0.1:51820\n")
    }

    private fun error(text: String) = JSONObject().put("error", text)

    private fun query(uri: URI) = (uri.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private companion object {
        fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
    }
}
