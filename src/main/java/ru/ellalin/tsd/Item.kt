package ru.ellalin.tsd

/** Позиция документа: КМ (kiz) или штрихкод (barcode). */
data class Item(
    val id: Long,
    val docId: Long,
    val kiz: String?,
    val barcode: String?,
    val scannedAt: Long,
    val sent: Boolean,
)
