/*
 * Keeps a local SQLite copy of an owner's task batches and their tasks. Reads go through two fixed
 * SELECT strings, and the readTask and readBatch mappers depend on their column order. A scan is
 * saved locally as a pending binding by bindLocal, which also advances the batch's last_seq
 * counter. applyBindResult records the server's verdict on such a task, and unbindLocal undoes the
 * binding. applyServer merges the owner's full server listing in one transaction, inserting,
 * updating and pruning batches and tasks. Batch progress counts come from subqueries on every
 * read, so they always match the tasks table.
 */
package ru.ellalin.tsd

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Локальное зеркало назначенных задач. Сервер — источник правды:
 *  applyServer вливает ответ сервера в SQLite; локально добавляются только
 *  отложенные привязки (st=1) до отправки на сервер. */
class TaskRepo(ctx: Context) {

    private val helper = Db.get(ctx)
    private fun writable(): SQLiteDatabase = helper.writableDatabase

    /**
     * NULL columns become an empty string, so the non-null String fields of Task never see null;
     * nullable fields such as cis and msg are read separately.
     */
    private fun str(c: Cursor, i: Int): String = if (c.isNull(i)) "" else c.getString(i)

    /**
     * Column indices follow the order in taskSelect, so adding or reordering a column there needs
     * the same change here. gtins is stored comma-joined: "a,b" becomes ["a", "b"], and an empty
     * value becomes an empty list rather than [""].
     */
    private fun readTask(c: Cursor): Task = Task(
        id = c.getLong(0),
        batchId = c.getLong(1),
        owner = str(c, 2),
        source = str(c, 3),
        refId = str(c, 4),
        postingNumber = str(c, 5),
        article = str(c, 6),
        sku = str(c, 7),
        name = str(c, 8),
        size = str(c, 9),
        color = str(c, 10),
        gtins = str(c, 11).let { if (it.isEmpty()) emptyList() else it.split(",") },
        st = c.getInt(12),
        cis = if (c.isNull(13)) null else c.getString(13),
        seqNo = if (c.isNull(14)) null else c.getInt(14),
        scannedAt = if (c.isNull(15)) 0L else c.getLong(15),
        force = c.getInt(16) != 0,
        msg = if (c.isNull(17)) null else c.getString(17),
        sticker = str(c, 18)
    )

    /**
     * The trailing space lets callers append a WHERE clause directly.
     */
    private val taskSelect =
        "SELECT id, batch_id, owner, source, ref_id, posting_number, article, sku, product_name, " +
        "size, color, gtins, st, cis, seq_no, scanned_at, force_flag, msg, sticker FROM tasks "

    private fun queryTasks(where: String, args: Array<String>): List<Task> {
        val out = ArrayList<Task>()
        // use closes the cursor even if mapping a row throws.
        writable().rawQuery(taskSelect + where, args).use { c ->
            while (c.moveToNext()) out.add(readTask(c))
        }
        return out
    }

    /**
     * Positions 6 to 8 are the three subquery counts from batchSelect.
     */
    private fun readBatch(c: Cursor) = TaskBatch(
        id = c.getLong(0),
        owner = str(c, 1),
        source = str(c, 2),
        title = str(c, 3),
        lastSeq = c.getInt(4),
        status = str(c, 5),
        total = c.getInt(6),
        done = c.getInt(7),
        queued = c.getInt(8)
    )

    /**
     * The three subqueries give, per batch, the total task count, the count with st = 2 (done) and
     * the count with st = 1 (queued).
     */
    private val batchSelect =
        "SELECT b.id, b.owner, b.source, b.title, b.last_seq, b.status, " +
        "(SELECT COUNT(*) FROM tasks t WHERE t.batch_id = b.id), " +
        "(SELECT COUNT(*) FROM tasks t WHERE t.batch_id = b.id AND t.st = 2), " +
        "(SELECT COUNT(*) FROM tasks t WHERE t.batch_id = b.id AND t.st = 1) " +
        "FROM task_batches b "

    // ── batches ─────────────────────────────────────────────────────────────

    fun listBatches(owner: String, source: String): List<TaskBatch> {
        val out = ArrayList<TaskBatch>()
        // Newest batches come first; id breaks ties between equal created_at values.
        writable().rawQuery(
            batchSelect + "WHERE b.owner = ? AND b.source = ? ORDER BY b.created_at DESC, b.id DESC",
            arrayOf(owner, source)
        ).use { c -> while (c.moveToNext()) out.add(readBatch(c)) }
        return out
    }

    fun getBatch(id: Long): TaskBatch? = writable().rawQuery(
        batchSelect + "WHERE b.id = ?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) readBatch(it) else null }

    // ── tasks ───────────────────────────────────────────────────────────────

    fun listTasks(batchId: Long): List<Task> =
        queryTasks("WHERE batch_id = ? ORDER BY id", arrayOf(batchId.toString()))

    fun getTask(id: Long): Task? =
        queryTasks("WHERE id = ?", arrayOf(id.toString())).firstOrNull()

    /** Незакрытые задачи (новые и отклонённые). */
    fun openCount(owner: String, source: String?): Int {
        // Rows with st 0 or 3 count as open; a null source counts across all sources.
        var sql = "SELECT COUNT(*) FROM tasks WHERE owner = ? AND st IN (0, 3)"
        var args = arrayOf(owner)
        if (source != null) { sql += " AND source = ?"; args = arrayOf(owner, source) }
        // Returning from inside use still closes the cursor.
        writable().rawQuery(sql, args).use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    fun queuedCount(owner: String): Int =
        writable().rawQuery("SELECT COUNT(*) FROM tasks WHERE owner = ? AND st = 1",
            arrayOf(owner)).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Отложенные привязки. */
    fun pendingBindings(owner: String): List<Task> =
        queryTasks("WHERE owner = ? AND st = 1 ORDER BY batch_id, seq_no", arrayOf(owner))

    /** Активная (отложенная/привязанная) задача с тем же ключом кода. */
    fun findByKey(owner: String, key: String): Task? = queryTasks(
        "WHERE owner = ? AND k = ? AND st IN (1, 2) LIMIT 1", arrayOf(owner, key)
    ).firstOrNull()

    /**
     * A missing batch counts as lastSeq 0, so its first sequence is 1; a batch with lastSeq 4 gets
     * 5.
     */
    fun nextSeq(batchId: Long): Int = (getBatch(batchId)?.lastSeq ?: 0) + 1

    /** Отложить привязку локально; возвращает присвоенный seq_no. */
    fun bindLocal(taskId: Long, cis: String, force: Boolean): Int {
        // For an unknown task id nothing is written and 0 is returned.
        val task = getTask(taskId) ?: return 0
        val seq = nextSeq(task.batchId)
        val cv = ContentValues().apply {
            put("st", TaskState.SCANNED)
            put("cis", cis)
            // The derived key is stored in column k, which findByKey searches.
            put("k", Scan.key(cis))
            put("seq_no", seq)
            put("scanned_at", System.currentTimeMillis())
            put("force_flag", if (force) 1 else 0)
            // Clears any message left from an earlier rejection.
            putNull("msg")
        }
        writable().update("tasks", cv, "id = ?", arrayOf(taskId.toString()))
        val bcv = ContentValues().apply { put("last_seq", seq) }
        // The batch counter is set to the sequence just handed out. The two updates run without a
        // transaction.
        writable().update("task_batches", bcv, "id = ?", arrayOf(task.batchId.toString()))
        return seq
    }

    /** pending → open; last_seq пересчитывается по оставшимся привязкам. */
    fun unbindLocal(taskId: Long) {
        val task = getTask(taskId) ?: return
        val cv = ContentValues().apply {
            put("st", TaskState.WAIT)
            putNull("cis"); putNull("k"); putNull("seq_no"); putNull("scanned_at")
            put("force_flag", 0); putNull("msg")
        }
        writable().update("tasks", cv, "id = ?", arrayOf(taskId.toString()))
        // last_seq is recomputed as the highest seq_no among the remaining rows with st 1 or 2.
        // With seqs 2, 5 and 6, unbinding 6 gives 5, while unbinding 2 leaves 6. With none left it
        // becomes 0.
        val last = writable().rawQuery(
            "SELECT COALESCE(MAX(seq_no), 0) FROM tasks WHERE batch_id = ? AND st IN (1, 2)",
            arrayOf(task.batchId.toString())
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        val bcv = ContentValues().apply { put("last_seq", last) }
        writable().update("task_batches", bcv, "id = ?", arrayOf(task.batchId.toString()))
    }

    /** Результат привязки по конкретной задаче. */
    fun applyBindResult(taskId: Long, ok: Boolean, temporary: Boolean, message: String?) {
        val cv = ContentValues()
        // A success clears msg. A failure that is not temporary marks the task rejected and falls
        // back to a default message when none is given.
        when {
            ok -> { cv.put("st", TaskState.BOUND); cv.putNull("msg") }
            // st stays 1, so the task remains in pendingBindings and is sent again. msg changes
            // only when a message is given; without one there is nothing to update.
            temporary -> { if (message != null) cv.put("msg", message) else return } // оставить pending
            else -> { cv.put("st", TaskState.REJECTED); cv.put("msg", message ?: "Сервер отклонил код") }
        }
        writable().update("tasks", cv, "id = ?", arrayOf(taskId.toString()))
    }

    /** Скан подтвердил GTIN — прокинуть его открытым соседям по заданию с тем же
     *  article/sku, у которых GTIN ещё не известен. */
    fun learnGtin(task: Task, gtin: String) {
        // Candidates are tasks in the same batch with st 0, other than the scanned task, whose
        // gtins are still empty.
        val rows = queryTasks(
            "WHERE batch_id = ? AND st = 0 AND id <> ? AND (gtins IS NULL OR gtins = '')",
            arrayOf(task.batchId.toString(), task.id.toString())
        )
        for (sibling in rows) {
            // Each field matches only when the scanned task's value is non-empty, so two tasks
            // with empty sku are not linked through sku. A task with empty sku and article "A1"
            // matches a sibling whose article is "A1".
            val same = (task.sku.isNotEmpty() && sibling.sku == task.sku) ||
                       (task.article.isNotEmpty() && sibling.article == task.article)
            if (!same) continue
            // Any sibling that matches gets exactly this one GTIN.
            val cv = ContentValues().apply { put("gtins", gtin) }
            writable().update("tasks", cv, "id = ?", arrayOf(sibling.id.toString()))
        }
    }

    fun deleteOpenTasks(batchId: Long) {
        // Tasks with st 0 and 3 are removed first, so the batch is read again to get counts for
        // what is left.
        writable().delete("tasks", "batch_id = ? AND st IN (0, 3)", arrayOf(batchId.toString()))
        val b = getBatch(batchId)
        // A batch with no tasks left is deleted. Otherwise its status is "done" when every
        // remaining task has st 2 (3 of 3, say) and "active" when any pending task remains.
        if (b == null || b.total == 0) { writable().delete("task_batches", "id = ?", arrayOf(batchId.toString())); return }
        val cv = ContentValues().apply {
            put("status", if (b.done == b.total) "done" else "active")
        }
        writable().update("task_batches", cv, "id = ?", arrayOf(batchId.toString()))
    }

    fun deleteBatch(batchId: Long) {
        // Tasks are deleted in every state, pending bindings not yet sent included.
        writable().delete("tasks", "batch_id = ?", arrayOf(batchId.toString()))
        writable().delete("task_batches", "id = ?", arrayOf(batchId.toString()))
    }

    // ── sync merge ──────────────────────────────────────────────────────────

    private fun jstr(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key, "")

    /**
     * A null array gives an empty string, and empty entries are dropped: ["a", "", "b"] becomes
     * "a,b".
     */
    private fun joinArr(a: JSONArray?): String {
        if (a == null) return ""
        val out = ArrayList<String>()
        for (i in 0 until a.length()) {
            val s = a.optString(i, "")
            if (s.isNotEmpty()) out.add(s)
        }
        return out.joinToString(",")
    }

    /**
     * Влить ответ сервера в SQLite. Сервер — источник правды:
     * отклонённые сервером → rejected с msg, пропавшие с сервера открытые → удалены,
     * недостающие → добавлены. Отложенные (st=1) не трогаются.
     */
    @Throws(JSONException::class)
    fun applyServer(owner: String, batches: JSONArray) {
        val w = writable()
        // Any JSONException from getJSONObject or getLong skips setTransactionSuccessful, so
        // endTransaction rolls back the whole merge.
        w.beginTransaction()
        try {
            // Batch ids seen here are used at the end to find local batches the server no longer
            // lists.
            val serverBatchIds = HashSet<Long>()
            for (bi in 0 until batches.length()) {
                val b = batches.getJSONObject(bi)
                val bid = b.getLong("id")
                serverBatchIds.add(bid)
                val source = jstr(b, "source")
                var title = jstr(b, "title")
                // Title falls back to supply_ref, then to a generated name: with both empty and id
                // 42 it becomes "Задание №42".
                if (title.isEmpty()) title = jstr(b, "supply_ref")
                if (title.isEmpty()) title = "Задание №$bid"
                val lastSeq = b.optInt("last_seq", 0)

                val existing = getBatch(bid)
                if (existing == null) {
                    val cv = ContentValues().apply {
                        put("id", bid); put("owner", owner); put("source", source)
                        put("title", title); put("last_seq", lastSeq); put("status", "active")
                        // created_at is the local time the batch was first seen, which orders
                        // listBatches.
                        put("created_at", System.currentTimeMillis())
                    }
                    w.insert("task_batches", null, cv)
                } else {
                    val cv = ContentValues().apply {
                        put("title", title); put("status", "active")
                        // last_seq only ever rises here: a server value of 3 against a local 7
                        // leaves 7, so local sequences are not reused.
                        if (lastSeq > existing.lastSeq) put("last_seq", lastSeq)
                    }
                    w.update("task_batches", cv, "id = ?", arrayOf(bid.toString()))
                }

                val serverTaskIds = HashSet<Long>()
                // A missing tasks array counts as empty, so every WAIT or REJECTED task of this
                // batch is then pruned below.
                val tasks = b.optJSONArray("tasks") ?: JSONArray()
                for (ti in 0 until tasks.length()) {
                    val t = tasks.getJSONObject(ti)
                    val tid = t.getLong("id")
                    serverTaskIds.add(tid)
                    val state = jstr(t, "state")
                    // A null or missing seq_no becomes 0, which later counts as no sequence.
                    val serverSeq = if (t.isNull("seq_no")) 0 else t.optInt("seq_no", 0)
                    val local = getTask(tid)
                    // Descriptive fields are overwritten from the server on every merge.
                    val cv = ContentValues().apply {
                        put("ref_id", jstr(t, "ref_id"))
                        put("posting_number", jstr(t, "posting_number"))
                        put("article", jstr(t, "article"))
                        put("sku", jstr(t, "sku"))
                        put("product_name", jstr(t, "product_name"))
                        put("size", jstr(t, "size"))
                        put("color", jstr(t, "color"))
                        put("sticker", jstr(t, "sticker"))
                    }
                    // A new row takes its state from the server, and any state other than "bound"
                    // or "rejected" is stored as WAIT.
                    if (local == null) {
                        cv.put("id", tid); cv.put("batch_id", bid); cv.put("owner", owner)
                        cv.put("source", source); cv.put("gtins", joinArr(t.optJSONArray("gtins")))
                        when (state) {
                            "bound" -> { cv.put("st", TaskState.BOUND); if (serverSeq > 0) cv.put("seq_no", serverSeq) }
                            "rejected" -> { cv.put("st", TaskState.REJECTED); cv.put("msg", jstr(t, "error")) }
                            else -> cv.put("st", TaskState.WAIT)
                        }
                        w.insert("tasks", null, cv)
                    } else {
                        val gtinsStr = joinArr(t.optJSONArray("gtins"))
                        // An empty server list keeps gtins already stored locally, such as ones
                        // written by learnGtin.
                        if (gtinsStr.isNotEmpty()) cv.put("gtins", gtinsStr)
                        // Only these three transitions change st. Any other combination keeps the
                        // local state, so a locally pending task stays pending whatever the server
                        // says.
                        when {
                            state == "bound" && local.st != TaskState.BOUND -> {
                                cv.put("st", TaskState.BOUND); cv.putNull("msg")
                                // An existing local sequence wins over the server's.
                                if (local.seqNo == null && serverSeq > 0) cv.put("seq_no", serverSeq)
                            }
                            state == "pending" && local.st == TaskState.BOUND -> {
                                // Сервер сбросил привязку — задача снова открыта
                                cv.put("st", TaskState.WAIT); cv.putNull("cis"); cv.putNull("k")
                                cv.putNull("seq_no"); cv.putNull("scanned_at")
                            }
                            // A server rejection is applied only to tasks still in WAIT.
                            state == "rejected" && local.st == TaskState.WAIT -> {
                                cv.put("st", TaskState.REJECTED); cv.put("msg", jstr(t, "error"))
                            }
                        }
                        w.update("tasks", cv, "id = ?", arrayOf(tid.toString()))
                    }
                }
                // Задачи, которых больше нет на сервере: удаляются только открытые
                // и отклонённые; отложенные и привязанные остаются.
                for (lt in listTasks(bid)) {
                    // Tasks the server did not list are deleted only when WAIT or REJECTED;
                    // pending and bound rows survive.
                    if (lt.id in serverTaskIds) continue
                    if (lt.st == TaskState.WAIT || lt.st == TaskState.REJECTED) w.delete("tasks", "id = ?", arrayOf(lt.id.toString()))
                }

                // Поднять last_seq до максимума по отложенным и привязанным
                val localMax = w.rawQuery(
                    "SELECT COALESCE(MAX(seq_no), 0) FROM tasks WHERE batch_id = ? AND st IN (1, 2)",
                    arrayOf(bid.toString())
                ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                // After the task merge, last_seq is raised to the highest local seq_no among rows
                // with st 1 or 2: a local max of 9 against a stored 7 gives 9.
                val cur = getBatch(bid)
                if (cur != null && localMax > cur.lastSeq) {
                    val lcv = ContentValues().apply { put("last_seq", localMax) }
                    w.update("task_batches", lcv, "id = ?", arrayOf(bid.toString()))
                }
            }
            // Задания владельца, которых больше нет на сервере
            val all = w.rawQuery(batchSelect + "WHERE b.owner = ?", arrayOf(owner)).use { c ->
                val l = ArrayList<TaskBatch>()
                while (c.moveToNext()) l.add(readBatch(c))
                l
            }
            // Handles local batches of this owner that were absent from the server response.
            for (local in all) {
                if (local.id in serverBatchIds) continue
                // Открытые строки убираем; пустое задание удаляется, иначе обновляется статус.
                for (lt in listTasks(local.id)) {
                    // Only WAIT tasks are dropped here; rejected, pending and bound rows stay.
                    if (lt.st == TaskState.WAIT) w.delete("tasks", "id = ?", arrayOf(lt.id.toString()))
                }
                val left = getBatch(local.id)
                // Same status rule as deleteOpenTasks: an empty batch is removed, otherwise it is
                // marked "done" only when all remaining tasks have st 2.
                if (left == null || left.total == 0) {
                    w.delete("task_batches", "id = ?", arrayOf(local.id.toString()))
                } else {
                    val cv = ContentValues().apply {
                        put("status", if (left.done == left.total) "done" else "active")
                    }
                    w.update("task_batches", cv, "id = ?", arrayOf(local.id.toString()))
                }
            }
            // Reached only when every batch merged without an exception.
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
    }
}
