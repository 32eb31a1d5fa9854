package ru.ellalin.tsd

import android.content.Context
import android.content.SharedPreferences

// Настройки устройства: адрес сервера, токен, доп. action/extra сканера, режим стикеров.
object Prefs {
    // Адрес сервиса по умолчанию — тот же сайт, что на экране «О программе».
    const val DEFAULT_SERVER = "https://scanline.example"

    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("tsd_prefs", Context.MODE_PRIVATE)

    private fun str(c: Context, key: String): String = sp(c).getString(key, "") ?: ""

    // Базовый адрес без «/» на конце: Api дописывает к нему «/api/…».
    fun server(c: Context): String =
        str(c, "server").trim().trimEnd('/').ifEmpty { DEFAULT_SERVER }

    fun token(c: Context): String = str(c, "token").trim()

    fun customAction(c: Context): String = str(c, "custom_action").trim()

    fun customExtra(c: Context): String = str(c, "custom_extra").trim()

    fun stickerMode(c: Context): Boolean = sp(c).getBoolean("sticker_mode", false)

    // Экран настроек сохраняет всё разом.
    fun save(c: Context, server: String, token: String, action: String, extra: String, stickers: Boolean) {
        sp(c).edit()
            .putString("server", server.trim())
            .putString("token", token.trim())
            .putString("custom_action", action.trim())
            .putString("custom_extra", extra.trim())
            .putBoolean("sticker_mode", stickers)
            .apply()
    }

    // Последняя найденная на сервере версия (0 и "" — обновлений нет).
    fun setUpdateState(c: Context, versionCode: Int, versionName: String) {
        sp(c).edit().putInt("update_code", versionCode).putString("update_name", versionName).apply()
    }
}
