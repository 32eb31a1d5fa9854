package ru.ellalin.tsd

/**
 * Задача батча. [gtins] — варианты GTIN продукта.
 */
data class Task(
    val id: Long,
    val batchId: Long,
    val owner: String,
    val source: String,
    val refId: String,
    val postingNumber: String,
    val article: String,
    val sku: String,
    val name: String,
    val size: String,
    val color: String,
    val gtins: List<String>,
    val st: Int,
    val cis: String?,
    val seqNo: Int?,
    val scannedAt: Long,
    val force: Boolean,
    val msg: String?,
    val sticker: String = "",
) {
    /** Короткое имя для списка: название, иначе артикул, иначе номер заказа. */
    fun title(): String = name.ifEmpty { article.ifEmpty { "Заказ $refId" } }

    /** Строка-подпись под названием. */
    fun detail(): String = buildList {
        // Empty parts are skipped, so no stray " · " separators appear; if all three are empty the
        // result is "". The article is left out when it equals the name.
        if (article.isNotEmpty() && article != name) add(article)
        if (this@Task.size.isNotEmpty()) add("размер ${this@Task.size}")
        if (color.isNotEmpty()) add(color)
    }.joinToString(" · ")
}
