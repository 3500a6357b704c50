/*
 * Every server request goes through the private call, which runs on Dispatchers.IO, opens an
 * HttpURLConnection, adds a bearer token and a JSON body when present, and returns the parsed JSON
 * object. If a Network is passed, the connection is opened through it. A non-2xx reply becomes
 * ApiException with the server's error text. An unreachable server, or a 2xx reply that is not
 * JSON, becomes IOException, and explain turns both into user text. status also writes into
 * App.instance.prefs, so App.onCreate must have run before it is called.
 */
package ru.cyrefen.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сервер приложения: HTTP и JSON по адресу [BuildConfig.API_BASE].
 * Ответ не 2xx — [ApiException] с кодом и текстом сервера; нет связи — IOException.
 */
object Api {

    /**
     * Used for both the connect timeout and the read timeout, so one request can take longer than
     * this in total; status, config and report let the caller pass another value.
     */
    private const val TIMEOUT_MS = 10_000

    /** Вход по коду или пробный период: токен и постоянный код доступа. */
    data class Session(val token: String, val code: String)

    /**
     * If the reply lacks token or code, getString throws JSONException, which explain reports
     * through its generic branch rather than as a server or network error.
     */
    suspend fun login(code: String): Session =
        session(call("/api/login", body = JSONObject().put("code", code)))

    /**
     * installId comes from Prefs and stays the same for one install, and the tests expect a second
     * trial from it to be refused with the server's text.
     */
    suspend fun trial(installId: String): Session =
        session(call("/api/trial", body = JSONObject().put("installId", installId)))

    private fun session(json: JSONObject) = Session(json.getString("token"), json.getString("code"))

    /** Статус подписки; резервный конфиг и срок подписки сохраняются в prefs. */
    suspend fun status(token: String, network: Network? = null, timeoutMs: Int = TIMEOUT_MS): Status {
        val j = call("/api/status", token, network = network, timeoutMs = timeoutMs)
        /**
         * Only active is required. A missing boolean or number reads as false or 0, and text maps
         * an absent key or a JSON null to null.
         */
        val status = Status(
            active = j.getBoolean("active"),
            plan = j.text("plan"),
            freeMode = j.optBoolean("freeMode"),
            premium = j.optBoolean("premium"),
            expiresAt = j.text("expiresAt"),
            daysLeft = j.optInt("daysLeft"),
            deviceLimit = j.optInt("deviceLimit"),
            devicesUsed = j.optInt("devicesUsed"),
            supportUnread = j.optInt("supportUnread"),
            reserve = j.text("reserve"),
            notice = notice(j),
            versionCode = j.optInt("versionCode"),
        )
        /**
         * These writes happen only after parsing succeeds. A reply without reserve stores null,
         * which SharedPreferences treats as removing the key, so an older reserve config is
         * cleared.
         */
        val prefs = App.instance.prefs
        prefs.reserveConfig = status.reserve
        prefs.subExpiresAt = status.expiresAt
        return status
    }

    suspend fun version(): Version {
        val j = call("/api/version")
        // code and name must be present or getInt and getString throw; apkUrl is optional.
        return Version(j.getInt("code"), j.getString("name"), j.optString("apkUrl"), notice(j))
    }

    /** Конфиг основного канала (текст AmneziaWG). */
    suspend fun config(token: String, installId: String, timeoutMs: Int): String =
        call("/api/config?installId=" + URLEncoder.encode(installId, "UTF-8"), token, timeoutMs = timeoutMs)
            .getString("config")

    /** Адрес страницы кабинета ("lk", "support") со входом по токену. */
    suspend fun cabinetLink(token: String, page: String): String =
        call("/api/cabinet?page=" + URLEncoder.encode(page, "UTF-8"), token).getString("url")

    /**
     * The reply body is discarded, but a failure still throws, so the caller can tell whether the
     * events reached the server.
     */
    suspend fun report(token: String, events: JSONArray, timeoutMs: Int) {
        call("/api/report", token, JSONObject().put("events", events), timeoutMs = timeoutMs)
    }

    /** Сеть с интернетом, которая не VPN; null — такой нет. */
    fun underlyingNetwork(): Network? {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Takes the first match in the order allNetworks lists the networks; a network whose
        // capabilities come back null is skipped.
        return cm.allNetworks.firstOrNull { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@firstOrNull false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    /** Текст ошибки для пользователя. */
    fun explain(e: Throwable): String = when (e) {
        is ApiException -> e.message ?: "Ошибка сервера"
        is IOException -> "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз."
        else -> "Что-то пошло не так: ${e.message ?: e.javaClass.simpleName}"
    }

    /**
     * The notice object is optional, but once it is present its text is required, and a missing
     * text throws.
     */
    private fun notice(j: JSONObject) = j.optJSONObject("notice")?.let { Notice(it.getString("text")) }

    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

    private suspend fun call(
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        network: Network? = null,
        timeoutMs: Int = TIMEOUT_MS,
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = URL(BuildConfig.API_BASE + path)
        // With a network, the connection is bound to it whatever the default route is; without
        // one, the system default is used.
        val conn = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            // Setting doOutput makes HttpURLConnection send a POST, so requests without a body
            // stay GET.
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes UTF-8, which matches the declared charset.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading the code sends the request, so connection failures and timeouts surface here
            // as IOException.
            val code = conn.responseCode
            val ok = code in 200..299
            // errorStream can be null for an error without a body, which leaves text null.
            val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
            // An empty or non-JSON body parses to null instead of throwing, so for failed requests
            // the HTTP code still decides which exception is raised.
            val json = runCatching { JSONObject(text ?: "") }.getOrNull()
            // Example: a 503 reply whose body has no non-empty error field gives ApiException(503)
            // carrying the generic text with 503 in it.
            if (!ok) throw ApiException(code, json?.optString("error")?.ifEmpty { null } ?: "Ошибка сервера ($code)")
            json ?: throw IOException("Сервер прислал не JSON")
        } finally {
            // Runs on every path, including thrown errors, so each call releases its connection.
            conn.disconnect()
        }
    }
}
