package ru.ellalin.tsd

/**
 * Итог попытки добавить запись в журнал.
 */
enum class AddResult { OK, DUPLICATE, EMPTY, LOCKED }
