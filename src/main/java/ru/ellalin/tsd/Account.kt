package ru.ellalin.tsd

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Учёт «владельца локальных данных». Аккаунтом ТСД считается токен устройства (Prefs.token).
 * Очистка токена НЕ стирает накопленные сканы: uid принадлежности вычисляется от токена
 * (sha256) и хранится отдельно, поэтому тот же токен обратно = те же данные и тот же uid.
 */
object Account {

    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("tsd_account", Context.MODE_PRIVATE)

    /**
     * Only the first 6 bytes of the digest are kept, giving a 12-character hex tail, so preference
     * keys never contain the raw token.
     */
    private fun hash(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .take(6).joinToString("") { "%02x".format(it) }

    /** Ключ текущего аккаунта. Пустой токен -> "" (данные не создаём без выданного токена). */
    @Synchronized
    fun current(c: Context): String {
        val token = Prefs.token(c)
        if (token.isEmpty()) return ""
        val tail = hash(token)
        val uid = sp(c).getString("uid_$tail", "") ?: ""
        // Until the server maps this token to a uid, data is kept under "tok:<tail>"; resolve()
        // later moves it to the uid.
        val key = if (uid.isNotEmpty()) uid else "tok:$tail"
        // This runs on every call, so records without an owner always go to whoever is current at
        // that moment.
        Repo(c).adoptEmpty(key)          // данные без владельца -> текущему владельцу
        return key
    }

    /** Подпись владельца для шапки/карточки: имя из LK (кэш) или пустая строка. */
    fun name(c: Context, key: String): String =
        sp(c).getString("name_$key", "") ?: ""

    fun currentName(c: Context): String = name(c, current(c))

    /**
     * Следующий номер журнала для владельца = max(наш локальный счётчик, наибольший номер
     * в локальной базе) + 1. Счётчик хранится отдельно от данных.
     */
    @Synchronized
    fun nextNo(c: Context, key: String): Int {
        // Taking the max keeps numbering after the highest local number even if the counter was
        // lost. Example: counter 5 and highest local 8 give 9, and 9 is stored.
        val floor = maxOf(sp(c).getInt("last_$key", 0), Repo(c).maxNum(key))
        val n = floor + 1
        // apply() writes asynchronously. @Synchronized keeps two callers in this process from
        // getting the same number.
        sp(c).edit().putInt("last_$key", n).apply()
        return n
    }

    /** Сверка с LK: поднимаем наш локальный счётчик до серверного last_doc_no. */
    @Synchronized
    fun noteServerNo(c: Context, key: String, no: Int) {
        val k = "last_$key"
        // The counter is only ever raised, so a lower server number cannot cause a number to be
        // reused.
        if (no > sp(c).getInt(k, 0)) sp(c).edit().putInt(k, no).apply()
    }

    /** Документам владельца без номера выдаём следующие номера по порядку. */
    fun assignMissing(c: Context, key: String) {
        val repo = Repo(c)
        // nextNo runs once per document, so numbers follow the order docsWithoutNum returns.
        repo.docsWithoutNum(key).forEach { d ->
            repo.setNum(d.id, nextNo(c, key))
        }
    }

    /** Опрос LK (/tsd/status) на текущем токене: перенос данных на uid + сверка номера. */
    fun resolve(c: Context): ApiResult? {
        val token = Prefs.token(c)
        if (token.isEmpty()) return null
        val r = Api.request(c, "GET", "/tsd/status", null)
        if (!r.ok) return r
        try {
            val o = JSONObject(r.body)
            val d = o.getJSONObject("device")
            val uid = d.optString("uid", "")
            val name = d.optString("name", "")
            val srv = o.optInt("last_doc_no", 0)
            // This takes the same lock as the @Synchronized methods, so current() and nextNo()
            // never see a half-finished owner change.
            if (uid.isNotEmpty()) synchronized(this) {
                val tail = hash(token)
                sp(c).edit().putString("uid_$tail", uid).putString("name_$uid", name).apply()
                Repo(c).changeOwner("tok:$tail", uid)   // он пробыл анонимом -> дальше общая история
                noteServerNo(c, uid, srv)
            }
        } catch (_: Exception) {}
        return r
    }
}
