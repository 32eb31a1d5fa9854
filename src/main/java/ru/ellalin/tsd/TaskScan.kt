package ru.ellalin.tsd

import android.content.Context

// Обработка скана на ТСД: стикер Ozon или код маркировки; КМ привязывается
// к подходящему заданию той же пачки (тот же GTIN, строка в ожидании).
object TaskScan {

    // «Активное задание»: после отсканированного стикера Ozon следующий КИЗ
    // идёт к нему.
    @Volatile var armedId: Long = 0L
    @Volatile var pendingRaw: String? = null

    // Код Честного ЗНАКа: 01<GTIN 14>21... Берём GTIN (14 цифр после префикса 01).
    private val gtinRe = Regex("^01([0-9]{14})")

    // Стикер маркетплейса Ozon: «II» + номер заказа (8–14 цифр), регистр не важен.
    private val stickerRe = Regex("""(?i)(?<![a-z0-9])ii([0-9]{8,14})(?![0-9])""")

    // Нормализованный стикер Ozon из кода, иначе null (короткий + без GTIN).
    fun stickerOf(code: String): String? {
        val c = Scan.key(code)
        // Codes over 40 characters, or codes that start with 01 plus 14 digits, are never treated
        // as stickers. This keeps digits inside a marking code from matching as an order number.
        if (c.length > 40 || gtinOf(c) != null) return null
        // For example, "xII12345678" does not match because a letter comes before it, while
        // "II12345678" gives "ii12345678".
        return stickerRe.find(c)?.let { "ii" + it.groupValues[1] }
    }

    // Пошаговый режим включён и задание из Ozon-источника.
    fun stickerModeFor(ctx: Context, batch: TaskBatch?): Boolean =
        batch != null && batch.source == "ozon" && Prefs.stickerMode(ctx)

    /**
     * For example, "0104600000000001215abc" gives GTIN "04600000000001".
     */
    fun gtinOf(code: String): String? =
        gtinRe.find(Scan.key(code))?.groupValues?.get(1)

    const val NO_STICKER_TEXT =
        "У заказа нет стикера Ozon — соберите заказ в Ozon, нажмите «Обновить отправления» в личном кабинете и обновите задания"

    private fun armSticker(repo: TaskRepo, batchId: Long, sticker: String): TaskScanResult {
        val group = repo.listTasks(batchId).filter { it.sticker.equals(sticker, ignoreCase = true) }
        if (group.isEmpty()) {
            armedId = 0L
            return TaskScanResult(false, null, 0,
                "Стикер $sticker не найден в заданиях этой пачки")
        }
        // A rejected task can be armed again, but only after no waiting task of the same sticker
        // is found first.
        val waiting = group.firstOrNull { it.st == TaskState.WAIT }
            ?: group.firstOrNull { it.st == TaskState.REJECTED }
        if (waiting == null) {
            armedId = 0L
            // The group is not empty here, so first() cannot fail.
            val done = group.first()
            val seq = done.seqNo
            return TaskScanResult(false, done, seq ?: 0,
                "Заказ уже собран${if (seq != null) " (№ $seq)" else ""}: ${done.title()}")
        }
        armedId = waiting.id
        return TaskScanResult(true, waiting, 0,
            "Стикер $sticker принят: ${waiting.title()}. Отсканируйте КИЗ",
            armed = true)
    }

    // В пошаговом режиме Ozon КМ идёт в активное задание стикера.
    // target == null: матчинг по GTIN — сначала ожидающее, затем отвергнутое.
    // target != null: к этому заданию; при расхождении GTIN привязка помечается.
    fun handle(ctx: Context, batchId: Long, raw: String, target: Task?): TaskScanResult {
        val repo = TaskRepo(ctx)
        val code = Scan.clean(raw)
        if (code.isEmpty()) return TaskScanResult(false, null, 0, "Пустой код")
        val batch = repo.getBatch(batchId)
            ?: return TaskScanResult(false, null, 0, "Задание не найдено")
        val stickerMode = stickerModeFor(ctx, batch)
        // Вне пошагового режима стикер лишь информирует — задание НЕ трогаем.
        stickerOf(code)?.let { sticker ->
            if (!stickerMode) {
                return TaskScanResult(false, null, 0,
                    if (batch.source == "ozon")
                        "Это стикер Ozon. Для сборки по стикерам включите режим в Настройках («Сборка по стикерам (Ozon)»)"
                    else
                        "Это стикер Ozon, а задание ${SourceColor.name(batch.source)}. Нужен код маркировки (КМ)")
            }
            return armSticker(repo, batchId, sticker)
        }
        // Штрихкод товара (EAN) не принимаем — нужен код маркировки.
        if (Scan.isBarcode(code)) return TaskScanResult(false, null, 0,
            "Это штрихкод товара. Нужен код маркировки (Data Matrix) с этикетки товара")
        val gtin = gtinOf(code) ?: return TaskScanResult(false, null, 0,
            "Не похоже на код маркировки: ${Scan.short(code)}")
        val rawKey = Scan.key(code)
        // Тот же КИЗ уже привязан.
        val dup = repo.findByKey(batch.owner, rawKey)
        if (dup != null) return TaskScanResult(false, dup, dup.seqNo ?: 0,
            "Этот КМ уже привязан${dup.seqNo?.let { " (№ $it)" } ?: ""}: ${dup.title()}")

        val tasks = repo.listTasks(batchId)
        var force = false
        val task: Task
        if (stickerMode) {
            val armed = if (armedId != 0L) repo.getTask(armedId) else null
            // The armed task is dropped if it no longer exists, belongs to another batch, or is no
            // longer waiting or rejected. The user must then scan a sticker again.
            if (armed == null || armed.batchId != batchId
                || (armed.st != TaskState.WAIT && armed.st != TaskState.REJECTED)) {
                armedId = 0L
                val open = tasks.filter { it.st == TaskState.WAIT || it.st == TaskState.REJECTED }
                if (open.isEmpty()) return TaskScanResult(false, null, 0,
                    "Все задания этой пачки уже привязаны")
                if (open.none { it.sticker.isNotEmpty() }) return TaskScanResult(false, null, 0,
                    NO_STICKER_TEXT)
                return TaskScanResult(false, null, 0,
                    "Сначала отсканируйте стикер Ozon")
            }
            // On a GTIN mismatch the caller must confirm by calling again with target set to the
            // armed task. That binding is then sent with force, so it is not refused.
            if (armed.gtins.isNotEmpty() && gtin !in armed.gtins) {
                if (target == null || target.id != armed.id) {
                    return TaskScanResult(false, armed, 0,
                        "GTIN этого КМ ($gtin) не совпадает с товаром заказа: ${armed.title()}. Подтвердите, если это тот же товар",
                        noMatch = true)
                }
                force = true            // подтверждённое расхождение
            }
            task = armed
        } else if (target == null) {
            // A waiting task wins over a rejected one with the same GTIN.
            task = tasks.firstOrNull { it.st == TaskState.WAIT && gtin in it.gtins }
                ?: tasks.firstOrNull { it.st == TaskState.REJECTED && gtin in it.gtins }
                ?: run {
                    val open = tasks.count { it.st == TaskState.WAIT || it.st == TaskState.REJECTED }
                    return if (open == 0)
                        TaskScanResult(false, null, 0,
                            "Все задания этой пачки уже привязаны")
                    else
                        TaskScanResult(false, null, 0,
                            "Нет подходящего задания для GTIN $gtin. Выберите, к какой строке привязать этот КМ",
                            noMatch = true)
                }
        } else {
            // The task is re-read by id, so its state is checked as stored, not as passed in.
            val chosen = repo.getTask(target.id)
            if (chosen == null || (chosen.st != TaskState.WAIT && chosen.st != TaskState.REJECTED)) {
                return TaskScanResult(false, null, 0,
                    "Это задание уже обработано")
            }
            if (chosen.gtins.isNotEmpty() && gtin !in chosen.gtins) force = true
            task = chosen
        }
        val seq = repo.bindLocal(task.id, code, force)
        // Every successful bind disarms, so each marking code needs its own sticker scan.
        armedId = 0L
        // Первый увиденный GTIN — запоминаем за заданием.
        if (task.gtins.isEmpty()) repo.learnGtin(task, gtin)
        // The task is read again to return its state after binding, falling back to the old
        // snapshot if it is gone.
        val fresh = repo.getTask(task.id) ?: task
        return TaskScanResult(true, fresh, seq, task.title())
    }
}
