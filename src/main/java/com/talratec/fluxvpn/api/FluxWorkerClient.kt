/*
 * Talks to an account service over HTTP with JSON bodies and keeps the signed-in user's name,
 * subscription id and chosen protocol in private SharedPreferences. Each of the three suspend
 * operations (register, login and status) runs on the IO dispatcher. Each tries the primary API
 * base first and, on any exception, repeats the request against the fallback base before returning
 * a failure response carrying a Spanish message, so none of them throws. Replies arrive as
 * JSONObject from postJson or getJson and become AccountStatusResponse; parseStatusJson turns
 * endpoint or link lists into InboundEndpoint values through parseRouteLink. A successful register
 * or login writes the session that checkStatusAndFetchRoutes later reads, so a status check
 * returns "Sesión no iniciada." until an email has been saved.
 */
package com.talratec.fluxvpn.api

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente para comunicarse con la API (con el Worker como respaldo) y persistir
 * la sesión del usuario (correo / subId) localmente en SharedPreferences.
 */
class FluxWorkerClient(context: Context) {

    /**
     * Both base URLs are getters rather than stored values, so a system property set at runtime
     * takes effect on the very next request.
     */
    companion object {
        // Settings (system properties), read on each request; the defaults are the production servers.
        private val VERCEL_API_BASE get() = System.getProperty("fluxvpn.api.base") ?: "https://api.service.example/api"
        private val WORKER_FALLBACK_BASE get() = System.getProperty("fluxvpn.worker.base") ?: "https://worker.service.example"
        /**
         * All keys share one preferences file, and clearSession wipes that whole file, so the
         * selected protocol is reset along with the email and subId.
         */
        private const val PREFS_NAME = "flux_vpn_prefs"
        private const val KEY_EMAIL = "saved_email"
        private const val KEY_SUB_ID = "saved_sub_id"
        private const val KEY_SELECTED_PROTOCOL = "saved_selected_protocol"
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14; Mobile) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val savedEmail: String? get() = prefs.getString(KEY_EMAIL, null)
    val savedSubId: String? get() = prefs.getString(KEY_SUB_ID, null)

    /**
     * A missing key falls back to AUTO's id, and the elvis operator covers getString's nullable
     * return type; ProtocolOption.fromId decides how any other stored string is mapped.
     */
    val savedProtocol: ProtocolOption
        get() {
            val raw = prefs.getString(KEY_SELECTED_PROTOCOL, ProtocolOption.AUTO.id) ?: ProtocolOption.AUTO.id
            return ProtocolOption.fromId(raw)
        }

    fun saveSelectedProtocol(option: ProtocolOption) {
        prefs.edit().putString(KEY_SELECTED_PROTOCOL, option.id).apply()
    }

    /**
     * The email is trimmed and lowercased so it matches the form that register and login send. The
     * default subId stores an empty string, so savedSubId then returns "" rather than null.
     */
    fun saveSession(email: String, subId: String = "") {
        prefs.edit().apply {
            putString(KEY_EMAIL, email.trim().lowercase())
            putString(KEY_SUB_ID, subId.trim())
            apply()
        }
    }

    fun clearSession() {
        prefs.edit().clear().apply()
    }

    /**
     * Registra una nueva cuenta con la cuota de GB elegida.
     */
    suspend fun registerAccount(username: String, selectedGb: Int): AccountStatusResponse = withContext(Dispatchers.IO) {
        // The name is normalized before validation, so "  Ana.G  " passes and is sent as "ana.g".
        // The same value goes out under both the username and email keys.
        val cleanUser = username.trim().lowercase()
        // The quota is clamped to the PricingCalculator bounds before pricing, so the price always
        // matches the quota that is actually sent.
        val gb = selectedGb.coerceIn(PricingCalculator.MIN_GB, PricingCalculator.MAX_GB)
        val priceCup = PricingCalculator.calculateTotalCup(gb)

        // Allows 3 to 35 letters, digits, underscores, dots, @ or hyphens. Because it runs after
        // trim, outer spaces are dropped but inner spaces fail, and a rejected name makes no
        // network call and writes no session.
        if (!cleanUser.matches(Regex("^[a-zA-Z0-9_.@-]{3,35}$"))) {
            return@withContext AccountStatusResponse(
                success = false,
                enable = false,
                message = "El usuario debe tener entre 3 y 35 caracteres (sin espacios)."
            )
        }

        // Any exception in this block falls through to the worker, including a failed connection,
        // a timeout or a body that is not a JSON object. A non-2xx reply with a JSON body does not
        // throw and is returned without a fallback.
        try {
            val payload = JSONObject().apply {
                put("username", cleanUser)
                put("email", cleanUser)
                put("quotaGb", gb)
                put("gb", gb)
                put("priceCup", priceCup)
            }

            val res = postJson("$VERCEL_API_BASE/register", payload)

            val success = res.optBoolean("success", false)
            val subId = res.optString("subId", "")
            val msg =
                res.optString("message").ifBlank {
                    res.optString("msg", "Solicitud enviada correctamente.")
                }
            val enable = res.optBoolean("enable", false)
            // When the server omits totalBytes, the quota is converted with Long arithmetic, so 10
            // GB gives 10,737,418,240 bytes without Int overflow.
            val totalBytes = res.optLong("totalBytes", gb * 1024L * 1024L * 1024L)

            // The session is written only on success, and subId is stored as "" if the reply had
            // no subId key.
            if (success) {
                saveSession(cleanUser, subId)
            }

            return@withContext AccountStatusResponse(
                success = success,
                enable = enable,
                message = msg,
                email = cleanUser,
                subId = subId,
                totalBytes = totalBytes
            )
        } catch (e: Exception) {
            // Respaldo: directo al Worker, sin pasar por la API
            try {
                val payload = JSONObject().apply {
                    put("username", cleanUser)
                    put("email", cleanUser)
                    put("quotaGb", gb)
                    put("gb", gb)
                    put("priceCup", priceCup)
                }
                val res = postJson("$WORKER_FALLBACK_BASE/register", payload)
                val success = res.optBoolean("success", false)
                val subId = res.optString("subId", "")
                val msg = res.optString("message").ifBlank { res.optString("msg", "Solicitud enviada correctamente.") }
                if (success) saveSession(cleanUser, subId)
                val enable = res.optBoolean("enable", false)
                val totalBytes = res.optLong("totalBytes", gb * 1024L * 1024L * 1024L)
                return@withContext AccountStatusResponse(
                    success = success, enable = enable, message = msg, email = cleanUser, subId = subId, totalBytes = totalBytes
                )
            } catch (ex: Exception) {
                // When both attempts fail, the saved session is left unchanged, and the response
                // carries no email or subId.
                return@withContext AccountStatusResponse(
                    success = false,
                    enable = false,
                    message = "No se pudo conectar con el servidor. Verifica tus datos móviles o Wi-Fi."
                )
            }
        }
    }

    /**
     * Inicia sesión validando el nombre de usuario en la API.
     */
    suspend fun loginAccount(username: String): AccountStatusResponse = withContext(Dispatchers.IO) {
        val cleanUser = username.trim().lowercase()
        // An empty string is sent when no subId is stored.
        val currentSubId = savedSubId ?: ""
        
        val payload = JSONObject().apply {
            put("username", cleanUser)
            put("email", cleanUser)
            put("subId", currentSubId)
        }

        try {
            val res = postJson("$VERCEL_API_BASE/login", payload)
            val result = parseStatusJson(res, cleanUser, currentSubId)
            if (result.success) {
                // parseStatusJson returns the stored subId when the key is absent, and ifBlank
                // keeps it when the server sends "". This prevents an empty reply from erasing a
                // known subId.
                saveSession(cleanUser, result.subId.ifBlank { currentSubId })
            }
            return@withContext result
        } catch (e: Exception) {
            // Respaldo: directo al Worker, sin pasar por la API
            try {
                // The fallback posts the login payload to the worker's status path, so here
                // success depends on the worker's status reply.
                val res = postJson("$WORKER_FALLBACK_BASE/status", payload)
                val result = parseStatusJson(res, cleanUser, currentSubId)
                if (result.success) {
                    saveSession(cleanUser, result.subId.ifBlank { currentSubId })
                }
                return@withContext result
            } catch (ex: Exception) {
                return@withContext AccountStatusResponse(
                    success = false,
                    enable = false,
                    message = "Error de conexión. Verifica tus datos móviles o Wi-Fi."
                )
            }
        }
    }

    /**
     * Pide el estado de la cuenta y las rutas disponibles.
     */
    suspend fun checkStatusAndFetchRoutes(): AccountStatusResponse = withContext(Dispatchers.IO) {
        val email = savedEmail?.trim()?.lowercase()
        val subId = savedSubId ?: ""

        if (email.isNullOrBlank()) {
            return@withContext AccountStatusResponse(
                success = false,
                enable = false,
                message = "Sesión no iniciada."
            )
        }

        try {
            val encodedEmail = URLEncoder.encode(email, "UTF-8")
            val apiUrl = "$VERCEL_API_BASE/status?email=${encodedEmail}"
            val res = getJson(apiUrl)
            return@withContext parseStatusJson(res, email, subId)
        } catch (e: Exception) {
            // Respaldo: directo al Worker, sin pasar por la API
            try {
                val payload = JSONObject().apply {
                    put("email", email)
                    put("subId", subId)
                }
                val res = postJson("$WORKER_FALLBACK_BASE/status", payload)
                // A status check never writes the session, even when the reply carries a different
                // subId.
                return@withContext parseStatusJson(res, email, subId)
            } catch (ex: Exception) {
                return@withContext AccountStatusResponse(
                    success = false,
                    enable = false,
                    message = "No se pudo verificar el estado de la cuenta."
                )
            }
        }
    }

    // ── Helpers para procesamiento de JSON ────────────────────────────────────

    private fun parseStatusJson(res: JSONObject, email: String, subId: String): AccountStatusResponse {
        val success = res.optBoolean("success", false)
        val enable = res.optBoolean("enable", false)
        
        // The explicit isNull check makes a JSON null yield Kotlin null instead of going through
        // optString.
        val reason = if (res.has("reason") && !res.isNull("reason")) {
            res.optString("reason")
        } else null
        
        val msg = res.optString("message").ifBlank { res.optString("msg", "") }
        // Key order is totalBytes, then totalGB, which counts gigabytes and is turned into bytes.
        // With neither key, it is 1 GiB (1,073,741,824).
        val totalBytes = if (res.has("totalBytes")) res.optLong("totalBytes", 1024L * 1024L * 1024L)
                         else if (res.has("totalGB")) res.optLong("totalGB", 1L) * 1024L * 1024L * 1024L
                         else 1024L * 1024L * 1024L // default 1GB
        // usedTraffic is taken as a byte count as it stands, with no unit conversion, unlike
        // totalGB above.
        val usedBytes = if (res.has("usedBytes")) res.optLong("usedBytes", 0L)
                        else if (res.has("usedTraffic")) res.optLong("usedTraffic", 0L)
                        else 0L

        val endpoints = mutableListOf<InboundEndpoint>()
        val endpointsArr = res.optJSONArray("endpoints")
        // Entries that are not objects or have a blank url are skipped. The name index is the
        // array position plus one, so names skip the numbers of dropped entries.
        if (endpointsArr != null && endpointsArr.length() > 0) {
            for (i in 0 until endpointsArr.length()) {
                val epObj = endpointsArr.optJSONObject(i) ?: continue
                val link = epObj.optString("url", "")
                if (link.isBlank()) continue
                
                val labelFromServer = epObj.optString("label", "")
                val parsed = parseRouteLink(link, i + 1)
                if (parsed != null) {
                    // A label from the server replaces the transport label computed from the port.
                    endpoints.add(if (labelFromServer.isNotBlank()) parsed.copy(transportLabel = labelFromServer) else parsed)
                }
            }
        }
        
        // Links are read only when no endpoint was parsed, which includes an endpoints array whose
        // entries were all unusable.
        if (endpoints.isEmpty()) {
            val linksArr = res.optJSONArray("links")
            if (linksArr != null) {
                for (i in 0 until linksArr.length()) {
                    val link = linksArr.optString(i, "")
                    if (link.isBlank()) continue
                    val parsed = parseRouteLink(link, i + 1)
                    if (parsed != null) {
                        endpoints.add(parsed)
                    }
                }
            }
        }

        return AccountStatusResponse(
            success = success,
            enable = enable,
            reason = reason,
            message = msg,
            email = email,
            subId = res.optString("subId", subId),
            totalBytes = totalBytes,
            usedBytes = usedBytes,
            endpoints = endpoints
        )
    }

    /**
     * Builds one endpoint from a link string and never throws: any exception yields null, and the
     * caller drops the link.
     */
    private fun parseRouteLink(link: String, index: Int): InboundEndpoint? {
        return try {
            val uri = Uri.parse(link)
            // When the URI has no scheme, a link starting with "wireguard" is treated as wireguard
            // and anything else as vless.
            val schemeRaw = uri.scheme?.lowercase() ?: if (link.startsWith("wireguard")) "wireguard" else "vless"
            val host = uri.host?.takeIf { it.isNotBlank() } ?: "vpn.service.example"
            // When the URI reports no port (-1), the raw text is searched for the listed ports in
            // order, the first match wins, and 4443 is the default.
            val port = if (uri.port > 0) uri.port else when {
                link.contains(":4443") -> 4443
                link.contains(":801") -> 801
                link.contains(":30512") -> 30512
                else -> 4443
            }

            // The fragment becomes the display name after percent-decoding, so "#Mi%20Ruta" gives
            // "Mi Ruta". Malformed escapes keep the raw text.
            val rawName = uri.encodedFragment ?: "Ruta $index"
            val name = try { java.net.URLDecoder.decode(rawName, "UTF-8") } catch (e: Exception) { rawName }

            // The port is checked before the scheme, so a wireguard link on port 4443 still gets
            // the TLS label.
            val label = when {
                port == 4443 -> "Ruta Segura TLS · 4443"
                port == 801 -> "Ruta Directa WS · 801"
                schemeRaw == "wireguard" || port == 30512 -> "Túnel Rápido UDP · $port"
                else -> "Ruta $index · $port"
            }

            InboundEndpoint(
                rawUrl = link,
                protocol = schemeRaw,
                host = host,
                port = port,
                remark = name,
                transportLabel = label
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The body is read from inputStream on 2xx and from errorStream otherwise. A missing stream
     * becomes "{}", which parses to an object whose success reads as false. A non-JSON body throws
     * and triggers the caller's fallback.
     */
    private fun getJson(urlString: String): JSONObject {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Timeouts are in milliseconds: 20 s to connect and 30 s to read.
        conn.connectTimeout = 20000
        conn.readTimeout = 30000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", USER_AGENT)
        
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        return JSONObject(text)
    }

    private fun postJson(urlString: String, body: JSONObject): JSONObject {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 20000
        conn.readTimeout = 35000
        // doOutput must be set before outputStream is requested for the body.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", USER_AGENT)
        
        // The body is written and the writer closed before responseCode is read, because reading
        // the code completes the request.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(body.toString())
            writer.flush()
        }
        
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        return JSONObject(text)
    }
}
