package ru.ellalin.tsd

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Двусторонняя синхронизация заданий на сборку одним путём:
 *   1) залить отсканированные, но не подтверждённые сервером КМ (POST /tsd/tasks/bind);
 *   2) скачать свежие партии (GET /tsd/tasks) и переложить в базу.
 *
 * Один последовательный воркер (очередь) — без параллельных синхов и без работы в UI thread.
 */
object TaskSync {

    private val exec = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)
    private val rerun = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var lastMessage: String = ""

    /** Колбэк на главном потоке — перерисовать экран Заданий / сбросить спиннер. */
    @Volatile
    var listener: (() -> Unit)? = null

    val isRunning: Boolean get() = running.get()

    private var lastKick = 0L

    /** Защита: не чаще раза в 10 с. */
    fun kick(ctx: Context) {
        val now = System.currentTimeMillis()
        // Kicks at 0 ms and 9_999 ms start one pass, and a kick at 10_000 ms starts another.
        if (now - lastKick < 10_000) return
        lastKick = now
        start(ctx, pull = false)
    }

    /**
     * Запустить фоновый проход. При [pull] после привязок скачивается список заданий.
     * Если уже бежит — при pull-требовании выставляем флаг «ещё раз».
     */
    fun start(ctx: Context, pull: Boolean) {
        val appCtx = ctx.applicationContext
        // Only one pass runs at a time. A kick made while one is running is dropped, but a pull
        // request sets rerun so the list is fetched once the current pass ends.
        if (!running.compareAndSet(false, true)) {
            if (pull) rerun.set(true)
            return
        }
        notifyUi()
        exec.execute {
            try {
                var p = pull
                do {
                    // Cleared before the pass, so a pull request that arrives during runOnce
                    // triggers one more loop.
                    rerun.set(false)
                    val msg = runOnce(appCtx, p)
                    // An empty result, such as no pending bindings without pull, keeps the
                    // previous message.
                    if (msg.isNotEmpty()) lastMessage = msg
                    // Any repeat exists because a pull was requested, so repeats always pull.
                    p = true // в повторном проходе уже подтягиваем список
                } while (rerun.get())
            } catch (e: Exception) {
                lastMessage = "Ошибка обмена заданиями: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                // Cleared in finally so an exception cannot block every later start.
                running.set(false)
                notifyUi()
                // A pull request after the loop's last check only raised rerun, so the list is fetched now.
                if (rerun.get()) start(appCtx, pull = true)
            }
        }
    }

    /** Удалить партию на сервере — на воркере, результат в UI thread. */
    fun cancelBatch(ctx: Context, batchId: Long, done: (ok: Boolean, msg: String) -> Unit) {
        val appCtx = ctx.applicationContext
        exec.execute {
            val (ok, msg) = try {
                val r = Api.request(appCtx, "POST", "/tsd/tasks/cancel-batch",
                    JSONObject().put("batch_id", batchId).toString())
                when {
                    r.ok -> true to ""
                    // 404 NOT_FOUND трактуем как «уже удалено»
                    r.code == 404 && r.body.contains("NOT_FOUND") -> true to ""
                    r.code == -1 -> false to "Нет связи с сервером: удалить задание можно только при подключении к сети"
                    else -> false to "Не удалось удалить: ${Api.describe(r)}"
                }
            } catch (e: Exception) {
                false to "Не удалось удалить: ${e.message ?: e.javaClass.simpleName}"
            }
            // The callback always runs on the main thread, even after an exception.
            main.post { done(ok, msg) }
        }
    }

    private fun notifyUi() {
        listener?.let { l -> main.post { l() } }
    }

    /**
     * Formats in UTC. For example, 0 gives "1970-01-01T00:00:00.000Z".
     */
    private fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    /**
     * Один проход. Возвращает короткое финальное сообщение для интерфейса
     * (например, сколько принято на сервере).
     */
    private fun runOnce(ctx: Context, pull: Boolean): String {
        if (Prefs.token(ctx).isEmpty()) return "Не задан токен устройства (Настройки)"
        val repo = TaskRepo(ctx)
        val accKey = Account.current(ctx)
        // без pull проход нужен только при наличии неотправленных привязок
        if (!pull && repo.pendingBindings(accKey).isEmpty()) return ""

        val pre = Account.resolve(ctx)
        // при 401/403 продолжать нет смысла
        if (pre != null && (pre.code == 401 || pre.code == 403)) return Api.describe(pre)

        // аккаунт мог смениться после resolve
        val curKey = Account.current(ctx)

        // 1) привязки: пачками ≤100
        val pending = repo.pendingBindings(curKey)
        var accepted = 0
        var rejected = 0
        var temporary = 0
        var i = 0
        while (i < pending.size) {
            val chunk = pending.subList(i, minOf(i + 100, pending.size))
            val arr = JSONArray()
            for (t in chunk) {
                arr.put(JSONObject().apply {
                    put("task_id", t.id)
                    put("cis", t.cis ?: "")
                    t.seqNo?.let { put("seq_no", it) }
                    // A missing or non-positive scan time is sent as the time of sending.
                    put("scanned_at", iso(if (t.scannedAt > 0) t.scannedAt else System.currentTimeMillis()))
                    if (t.force) put("force", true)
                })
            }
            val r = Api.request(ctx, "POST", "/tsd/tasks/bind",
                JSONObject().put("bindings", arr).toString())
            // если пачка не дошла — прекращаем проход
            if (!r.ok) {
                return if (r.code == -1)
                    "Нет связи с сервером — привязки сохранены на устройстве и уйдут позже"
                else "Привязки не отправлены: ${Api.describe(r)}"
            }
            val results = JSONObject(r.body).optJSONArray("results") ?: JSONArray()
            for (k in 0 until results.length()) {
                val o = results.getJSONObject(k)
                val id = o.optLong("task_id", -1)
                // A result without task_id is neither applied nor counted.
                if (id < 0) continue
                val ok = o.optBoolean("ok", false)
                val temp = o.optBoolean("temporary", false)
                repo.applyBindResult(id, ok, temp, if (o.isNull("message")) null else o.optString("message", ""))
                // ok wins over temporary when both are true.
                if (ok) accepted++ else if (temp) temporary++ else rejected++
            }
            // With 250 pending, the requests send items 0–99, 100–199 and 200–249.
            i += 100 // ≤100 за запрос
        }

        // 2) pull списка — только по требованию
        var fetched = ""
        if (pull) {
            val g = Api.request(ctx, "GET", "/tsd/tasks", null)
            if (g.ok) {
                val batches = JSONObject(g.body).optJSONArray("batches")
                repo.applyServer(curKey, batches ?: JSONArray())
                fetched = "Задания обновлены"
            } else {
                // A failed pull replaces the binding counts in the message.
                return if (g.code == -1)
                    "Нет связи с сервером — задания не обновлены"
                else "Задания не загружены: ${Api.describe(g)}"
            }
        }

        val sb = StringBuilder()
        if (accepted > 0) sb.append("Привязано на сервере: ").append(accepted).append(". ")
        if (rejected > 0) sb.append("Отклонено сервером: ").append(rejected).append(" (см. список). ")
        if (temporary > 0) sb.append("Ждут повторной отправки: ").append(temporary).append(". ")
        sb.append(fetched)
        // Trim removes the trailing space left by the last ". ".
        return sb.toString().trim()
    }
}
