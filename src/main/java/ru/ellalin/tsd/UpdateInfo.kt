package ru.ellalin.tsd

/** Опубликованная на сервере версия приложения (GET /tsd/app). size — в байтах. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val size: Long,
    val notes: String,
    val url: String,
)
