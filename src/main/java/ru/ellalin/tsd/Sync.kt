package ru.ellalin.tsd

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

// Фоновая отправка накопленных документов и позиций на сервер (/tsd/…).
object Sync {
    private const val KICK_INTERVAL = 10_000L

    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)
    private val rerun = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    @Volatile var listener: (() -> Unit)? = null
    private var lastKick = 0L

    @Volatile var lastAt: Long = 0
    @Volatile var lastMessage: String = ""

    fun isRunning() = running.get()

    // дёрнуть синхронизацию, но не чаще одного раза в KICK_INTERVAL
    fun kick(ctx: Context) {
        val now = System.currentTimeMillis()
        // Calls within 10 s of the last accepted kick are dropped; start() itself has no throttle.
        if (now - lastKick < KICK_INTERVAL) return
        lastKick = now
        start(ctx)
    }

    // поставить синхронизацию; если она уже идёт — после текущего прохода будет выполнен ещё один
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        // A call during a pass only raises rerun, so the running loop does one more pass instead
        // of a parallel one.
        if (!running.compareAndSet(false, true)) { rerun.set(true); return }
        notifyUi()
        exec.execute {
            try {
                try {
                    do {
                        // Cleared before the pass, so a start() arriving mid-pass is still
                        // honoured by the loop condition.
                        rerun.set(false)
                        lastMessage = runSync(app)
                        lastAt = System.currentTimeMillis()
                    } while (rerun.get())
                } catch (e: Exception) {
                    lastMessage = "Ошибка синхронизации: ${e.message ?: e.javaClass.simpleName}"
                }
            } finally {
                // Reset in finally so even an Error escaping the catch leaves later start() calls
                // able to run.
                running.set(false)
                notifyUi()
                // A start() after the loop's last check only raised rerun, so that pass runs now.
                if (rerun.get()) start(app)
            }
        }
    }

    private fun notifyUi() {
        // The listener is read once; it is posted to the main thread, so UI code may touch views.
        val l = listener ?: return
        main.post { l() }
    }

    private class DocResult { var sent = 0; var error: String? = null; var net = false }

    private fun fail(res: DocResult, r: ApiResult): DocResult {
        // Code -1 is treated as loss of connection, which stops the whole pass.
        res.error = Api.describe(r); res.net = r.code == -1; return res
    }

    private fun runSync(ctx: Context): String {
        if (Prefs.token(ctx).isEmpty()) return "Не задан токен устройства (Настройки)"
        // токен отозван/устройство удалено — просто ждём ввода нового
        Account.resolve(ctx)?.let { if (it.code == 401 || it.code == 403) return Api.describe(it) }

        // удаляем на сервере документы, помеченные к удалению
        val account = Account.current(ctx)
        Account.assignMissing(ctx, account)
        val repo = Repo(ctx)
        var failed = 0; var firstErr = ""; var netDown = false
        for (doc in repo.docsToDeleteRemotely(account)) {
            val rid = doc.remoteId
            if (rid == null) { repo.purgeDoc(doc.id); continue }
            val r = Api.request(ctx, "DELETE", "/tsd/documents/$rid", null)
            // 404 and 409 both mean the server copy needs no further deleting, so the local row is
            // purged.
            if (r.code == 200 || r.code == 404 || r.code == 409) {
                repo.purgeDoc(doc.id)
            } else {
                failed++; if (firstErr.isEmpty()) firstErr = Api.describe(r)
                // Without a connection the upload loop is skipped too.
                if (r.code == -1) { netDown = true; break }
            }
        }

        var sent = 0
        if (!netDown) {
            for (doc in repo.docsToSync(account)) {
                // A parsing failure counts against this document only; net stays false, so the
                // loop moves on.
                val r = try { syncDoc(ctx, repo, doc) }
                          catch (e: Exception) { DocResult().apply { error = "ошибка обработки ответа сервера: ${e.message ?: e.javaClass.simpleName}" } }
                sent += r.sent
                val err = r.error
                // Connection errors are not stored on the document, since they say nothing about
                // its data.
                if (err != null) { failed++; if (firstErr.isEmpty()) firstErr = err; if (!r.net) repo.setError(doc.id, err) }
                if (r.net) { netDown = true; break }
            }
        }
        // No connection outranks other failures, which outrank the sent count.
        return when {
            netDown -> "Нет связи с сервером — данные сохранены на устройстве и будут отправлены позже"
            failed > 0 -> "Не всё отправлено: $firstErr"
            sent > 0 -> "Отправлено на сервер: $sent поз."
            else -> "Всё отправлено"
        }
    }

    /**
     * A JSON null becomes "" rather than the text "null".
     */
    private fun str(o: JSONObject, k: String): String = if (o.isNull(k)) "" else o.optString(k, "")

    private fun iso(ms: Long): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms))
    }

    private fun parseIso(s: String): Long {
        if (s.isEmpty()) return 0L
        // Milliseconds are optional, and the zone is Z or a numeric offset (+03:00 or +0300).
        for (p in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                          "yyyy-MM-dd'T'HH:mm:ss.SSSXX", "yyyy-MM-dd'T'HH:mm:ssXX")) {
            try { return SimpleDateFormat(p, Locale.US).parse(s)?.time ?: 0L } catch (e: Exception) {}
        }
        // Unparsable or empty times give 0, so such barcode keys end in ":0".
        return 0L
    }

    // ключ позиции для сверки с ответом сервера
    private fun localKey(it: Item): String =
        if (it.kiz != null) "k:${Scan.key(it.kiz)}" else "b:${it.barcode ?: ""}:${it.scannedAt / 1000}"
    /**
     * Barcode keys use whole seconds, so 1700000000123 ms and a server value without milliseconds
     * match; two scans of one barcode in the same second share a key.
     */
    private fun remoteKey(kiz: String, barcode: String, at: String): String =
        if (kiz.isNotEmpty()) "k:${Scan.key(kiz)}" else "b:$barcode:${parseIso(at) / 1000}"

    // доводит один документ до согласованного состояния с сервером; GET возвращает документ вместе с
    // items — сопоставляем по ключу, докладываем недостающее, а «призраков» (удалены в карточке) убираем,
    // если документ ещё черновик; финализированную редактировать нельзя (409).
    private fun syncDoc(ctx: Context, repo: Repo, d: Doc): DocResult {
        val res = DocResult()

        // ensure: есть remoteId, и это наш уже созданный черновик с таким uuid?
        var docId = d.remoteId
        if (docId == null) {
            val gr = Api.request(ctx, "GET", "/tsd/documents", null)
            if (!gr.ok) return fail(res, gr)
            val list = JSONObject(gr.body).optJSONArray("documents")
            var found = -1L
            if (list != null) for (i in 0 until list.length()) {
                val o = list.getJSONObject(i)
                // Finding the draft by its uuid note keeps a retry from creating a duplicate when
                // an earlier POST succeeded but its reply was lost.
                if (str(o, "notes") == "app:${d.uuid}") { found = o.getLong("id"); break }
            }
            if (found < 0) {
                val payload = JSONObject().put("notes", "app:${d.uuid}")
                d.num?.let { payload.put("number", it) }
                val cr = Api.request(ctx, "POST", "/tsd/documents", payload.toString())
                if (!cr.ok) return fail(res, cr)
                found = JSONObject(cr.body).getJSONObject("document").getLong("id")
            }
            repo.setRemoteId(d.id, found)
            docId = found
        }

        // скачиваем актуальное состояние
        val gr = Api.request(ctx, "GET", "/tsd/documents/$docId", null)
        // Marked as finalized-sent so the document is not retried.
        if (gr.code == 404) {
            // документ удалён в личном кабинете — помечаем отправленным, повторно не шлём
            repo.setFinalizedSent(d.id, "Документ удалён в личном кабинете, повторно не отправляется")
            return res
        }
        if (!gr.ok) return fail(res, gr)
        val body = JSONObject(gr.body)
        // номер документа назначает сервер — сохраняем его локально
        val serverNo = body.getJSONObject("document").optInt("device_doc_no", 0)
        if (serverNo > 0) {
            if (d.num != serverNo) repo.setNum(d.id, serverNo)
            Account.noteServerNo(ctx, d.owner, serverNo)
        }
        val serverStatus = str(body.getJSONObject("document"), "status")
        // Any non-empty status other than "draft" counts as fixed; a missing status counts as
        // draft.
        val final = serverStatus.isNotEmpty() && serverStatus != "draft"
        val srvItems = body.optJSONArray("items") ?: JSONArray()
        val srvByKey = HashMap<String, Long>()   // key -> серверный item id
        for (i in 0 until srvItems.length()) {
            val o = srvItems.getJSONObject(i)
            // For duplicate keys the last server id wins.
            srvByKey[remoteKey(str(o, "kiz"), str(o, "barcode"), str(o, "scanned_at"))] = o.getLong("id")
        }

        // удалённые в карточке позиции ещё помечены sent → убираем на сервере, если он их ещё держит
        for (gi in repo.deletedSentItems(d.id)) {
            val key = localKey(gi)
            val sid = srvByKey[key]
            // Deleting is allowed only while the server holds a draft; a 404 also counts as done.
            if (sid != null && !final) {
                val dr = Api.request(ctx, "DELETE", "/tsd/documents/$docId/items/$sid", null)
                if (!dr.ok && dr.code != 404) return fail(res, dr)
                repo.purgeItem(gi.id); srvByKey.remove(key)
            } else {
                repo.purgeItem(gi.id)   // на сервере позиции нет или документ зафиксирован — просто чистим локально
            }
        }

        // неотправленные: уже есть на сервере — сразу sent; иначе доливаем.
        val unsent = repo.unsentItems(d.id)
        val confirmed = ArrayList<Long>()
        val missing = ArrayList<Item>()
        // Items the server already holds are marked sent without uploading again.
        for (it in unsent) if (srvByKey.containsKey(localKey(it))) confirmed.add(it.id) else missing.add(it)
        repo.markSent(confirmed)

        // документ на сервере уже зафиксирован — недостающие позиции туда не попадут: помечаем их sent,
        // а расхождение сохраняем в ошибке документа.
        if (missing.isNotEmpty() && final) {
            // Marked sent so they are not retried; the count survives only in the document error.
            repo.markSent(missing.map { it.id })
            res.error = "Документ уже зафиксирован на сервере, не отправлено позиций: ${missing.size}"
            repo.setFinalizedSent(d.id, res.error)
            return res
        }

        // доливаем недостающее порциями по 100
        var i = 0
        while (i < missing.size) {
            // 250 items go as 100, 100 and 50.
            val batchList = missing.subList(i, minOf(i + 100, missing.size))
            val batch = JSONArray()
            for (it in batchList) {
                val o = JSONObject()
                if (it.kiz != null) o.put("kiz", it.kiz) else o.put("barcode", it.barcode)
                o.put("quantity", 1).put("scanned_at", iso(it.scannedAt))
                batch.put(o)
            }
            val ir = Api.request(ctx, "POST", "/tsd/documents/$docId/items", JSONObject().put("items", batch).toString())
            // 207 and 422 still mark the whole batch sent, with an error noting partial rejection.
            if (ir.code != 200 && ir.code != 207 && ir.code != 422) {
                // Batches already posted stay counted in sent.
                if (ir.code == 409) {
                    repo.markSent(batchList.map { it.id })
                    res.error = "Документ уже зафиксирован на сервере"
                    repo.setFinalizedSent(d.id, res.error); return res
                }
                return fail(res, ir)
            }
            repo.markSent(batchList.map { it.id }); res.sent += batchList.size
            if (ir.code != 200) res.error = "Сервер отклонил часть позиций"
            i += batchList.size
        }

        // финализация (только локально «final»), идемпотентна; 409 → уже зафиксирован, считаем успехом
        if (d.status == "final") {
            if (final) {
                repo.setFinalizedSent(d.id, res.error)   // на сервере уже зафиксирован — повторно финализировать не нужно
            } else {
                val fr = Api.request(ctx, "POST", "/tsd/documents/$docId/finalize", null)
                // 409 means already fixed, treated as success.
                if (!fr.ok && fr.code != 409) return fail(res, fr)
                repo.setFinalizedSent(d.id, res.error)
            }
        } else {
            // A null error clears any earlier one once the draft is in sync.
            repo.setError(d.id, res.error)
        }
        return res
    }
}
