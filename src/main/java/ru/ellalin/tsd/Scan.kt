package ru.ellalin.tsd

// Обработка сканов. Символ <GS> (0x1D) разделяет элементы кода GS1.

object Scan {
    // Префикс символики AIM вида ]d2, ]Q3 (] + буква + цифра)
    private val symbology = Regex("^\\][A-Za-z][0-9]")

    // Убираем пробелы по краям и префикс символики, оставляя значимый <GS>
    fun clean(raw: String): String = raw.trim().replace(symbology, "").trim()

    // Похоже на штрихкод (короткие цифры) — тогда в очередь уйдёт поле barcode
    fun isBarcode(s: String): Boolean = s.isNotEmpty() && s.length <= 14 && s.all { it in '0'..'9' }

    // КЛЮЧ ДЕДУПЛИКАЦИИ: всё до первого <GS>; без <GS> — вся строка.
    fun key(kiz: String): String {
        // A <GS> at index 0 is not a split point; the whole string becomes the key, never an empty
        // one. For example, AB<GS>CD gives AB.
        val i = kiz.indexOf('\u001D')
        return if (i > 0) kiz.substring(0, i) else kiz
    }

    // Короткий вид для показа в списке: ключ, не длиннее 31 символа + «…».
    fun short(kiz: String?): String {
        if (kiz == null) return ""
        var k = key(kiz)
        // At most 32 characters are shown: 31 from the key plus the ellipsis.
        if (k.length > 31) k = k.substring(0, 31) + "…"
        return k
    }
}
