/*
 * Request outcome; ok is true only for 2xx codes, never for -1.
 */
package ru.ellalin.tsd

class ApiResult(val code: Int, val body: String, val error: String?) {
    val ok: Boolean get() = code in 200..299
}
