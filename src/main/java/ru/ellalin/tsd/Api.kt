/*
 * Sends one HTTP request to the configured server under "/api", sending the device token as a
 * Bearer header, and wraps the status code and body in ApiResult; describe turns such a result
 * into a message for the settings screen. Any exception comes back as code -1 with its message
 * instead of being thrown, which describe reports as no connection.
 */
package ru.ellalin.tsd

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {

    fun request(ctx: Context, method: String, path: String, json: String?): ApiResult {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(Prefs.server(ctx) + "/api" + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("Authorization", "Bearer " + Prefs.token(ctx))
            conn.setRequestProperty("Accept", "application/json")
            if (json != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // For codes 400 and above the body is read from errorStream; if that stream is null,
            // the body becomes an empty string.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            ApiResult(code, body, null)
        } catch (e: Exception) {
            ApiResult(-1, "", e.message ?: e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }

    /** Понятное описание результата для экрана настроек. */
    fun describe(r: ApiResult): String = when {
        r.code == -1 -> "нет связи с сервером (${r.error ?: ""})"
        r.code == 401 || r.code == 403 -> "токен устройства недействителен или устройство отключено в ЛК"
        else -> {
            val msg = try {
                val o = JSONObject(r.body)
                when {
                    o.has("message") -> o.optString("message")
                    o.has("error") -> o.optString("error")
                    else -> ""
                }
            } catch (e: Exception) { "" }
            // A message equal to the string "null" counts as absent, so a 500 response whose
            // message is "null" is shown as just "HTTP 500".
            if (msg.isNotEmpty() && msg != "null") "HTTP ${r.code}: $msg" else "HTTP ${r.code}"
        }
    }
}
