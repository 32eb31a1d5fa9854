package ru.ellalin.tsd

// ok      — код принят (привязан или стикер взят в работу).
// seq     — номер привязки.
// noMatch — GTIN не совпал / задание не найдено: нужно подтверждение или выбор строки.
// armed   — стикер Ozon принят, ожидается КИЗ.
class TaskScanResult(val ok: Boolean, val task: Task?, val seq: Int, val text: String,
                     val noMatch: Boolean = false, val armed: Boolean = false)
