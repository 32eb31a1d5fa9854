package ru.ellalin.tsd

/** Документ (журнал сканов); itemCount и unsentCount считаются по живым позициям. */
data class Doc(
    val id: Long,
    val uuid: String,
    val remoteId: Long?,
    val status: String,
    val createdAt: Long,
    val deleted: Boolean,
    val finalizedSent: Boolean,
    val lastError: String?,
    val itemCount: Int,
    val unsentCount: Int,
    val owner: String,
    val num: Int?,
) {
    val isDraft: Boolean get() = status == "draft"

    /** Неотправленные живые позиции. */
    val pending: Int get() = unsentCount

    /** Номер для показа; пока номера нет — «—». */
    val shownNo: String get() = num?.toString() ?: "—"
}
