package ru.ellalin.tsd

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/** Одна партия заданий: сканы КМ привязываются к её заданиям (TaskScan). */
class TaskActivity : Activity() {
    private lateinit var repo: TaskRepo
    private var batchId = 0L

    private lateinit var headView: TextView
    private lateinit var countView: TextView
    private lateinit var statusView: TextView
    private lateinit var stickerView: TextView
    private lateinit var msgView: TextView
    private lateinit var field: EditText
    private lateinit var wedge: Wedge
    private lateinit var scanInput: ScanInput

    private val tasks = ArrayList<Task>()
    private val adapter = object : BaseAdapter() {
        override fun getCount() = tasks.size
        override fun getItem(i: Int) = tasks[i]
        override fun getItemId(i: Int) = tasks[i].id
        override fun getView(i: Int, v: View?, p: ViewGroup?): View {
            val t = tasks[i]
            val tv = (v as? TextView) ?: TextView(this@TaskActivity)
            tv.setPadding(dp(10), dp(8), dp(10), dp(8)); tv.textSize = 15f
            tv.setTextColor(Color.parseColor("#222222"))
            val lines = arrayListOf(t.title())
            t.detail().let { if (it.isNotEmpty()) lines.add(it) }
            if (t.sticker.isNotEmpty()) lines.add("Стикер ${t.sticker}")
            lines.add(when (t.st) {
                TaskState.SCANNED -> "№ ${t.seqNo ?: 0} · ждёт отправки"
                TaskState.BOUND -> "№ ${t.seqNo ?: 0} · привязан"
                TaskState.REJECTED -> "Отклонено: ${t.msg ?: ""}"
                else -> "не привязан"
            })
            tv.text = lines.joinToString("\n")
            tv.setBackgroundColor(Color.parseColor(when (t.st) {
                TaskState.SCANNED -> "#FFF3E0"
                TaskState.BOUND -> "#F1F8E9"
                TaskState.REJECTED -> "#FFEBEE"
                else -> "#FFFFFF"
            }))
            return tv
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        repo = TaskRepo(this)
        batchId = intent.getLongExtra("batch_id", 0L)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
        }
        headView = label(this, "", 17f, true).apply {
            setTextColor(Color.WHITE); setPadding(dp(10), dp(8), dp(10), dp(8))
        }
        countView = label(this, "", 20f, true)
        statusView = TextView(this).apply { textSize = 13f; setTextColor(Color.parseColor("#757575")) }
        stickerView = TextView(this).apply {
            textSize = 14f; setTextColor(Color.parseColor("#005BFF"))
            text = "Сборка по стикерам: отсканируйте стикер заказа Ozon, затем его КМ"
        }
        msgView = TextView(this).apply { textSize = 15f; minLines = 2 }
        field = EditText(this).apply { hint = "Поле сканера (наведите сканер)"; textSize = 14f }
        wedge = Wedge(field) { onScan(it) }
        val manualBtn = btn("Вручную") { manualDialog() }

        val list = ListView(this).apply {
            adapter = this@TaskActivity.adapter
            setOnItemClickListener { _, _, i, _ -> if (tasks[i].st == TaskState.SCANNED) unbindDialog(tasks[i]) }
        }

        root.addView(headView)
        root.addView(countView)
        root.addView(statusView)
        root.addView(stickerView)
        root.addView(msgView)
        root.addView(field)
        root.addView(manualBtn)
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        scanInput = ScanInput(this) { _, code -> onScan(code) }
    }

    override fun onResume() {
        super.onResume()
        scanInput.start()
        TaskSync.listener = { refresh() }
        refresh()
        wedge.focus()
    }

    override fun onPause() {
        scanInput.stop()
        TaskSync.listener = null
        super.onPause()
    }

    private fun refresh() {
        val b = repo.getBatch(batchId)
        if (b == null) { finish(); return }
        title = b.title
        headView.text = "${SourceColor.name(b.source)} · ${b.title}"
        headView.setBackgroundColor(SourceColor.of(b.source))
        countView.text = "Привязано ${b.done} из ${b.total}" +
            if (b.queued > 0) "  (ждут отправки: ${b.queued})" else ""
        statusView.text = if (TaskSync.isRunning) "Обмен с сервером…" else TaskSync.lastMessage
        stickerView.visibility = if (TaskScan.stickerModeFor(this, b)) View.VISIBLE else View.GONE
        tasks.clear(); tasks.addAll(repo.listTasks(batchId))
        adapter.notifyDataSetChanged()
    }

    // ── сканирование ────────────────────────────────────────────
    private fun onScan(raw: String, target: Task? = null) {
        TaskScan.pendingRaw = null
        val r = TaskScan.handle(this, batchId, raw, target)
        val t = r.task
        when {
            r.ok && r.armed -> { show(r.text, true); Feedback.ok(this) }
            r.ok -> { show("№ ${r.seq} · ${r.text}", true); Feedback.ok(this); TaskSync.kick(this) }
            r.noMatch && t != null -> {
                Feedback.error(this); show(r.text, false)
                TaskScan.pendingRaw = raw
                AlertDialog.Builder(this).setTitle("GTIN не совпадает")
                    .setMessage(r.text)
                    .setPositiveButton("Привязать") { _, _ -> TaskScan.pendingRaw?.let { onScan(it, t) } }
                    .setNegativeButton("Отмена") { _, _ -> TaskScan.pendingRaw = null }.show()
            }
            r.noMatch -> {
                Feedback.error(this); show(r.text, false)
                TaskScan.pendingRaw = raw
                val open = repo.listTasks(batchId)
                    .filter { it.st == TaskState.WAIT || it.st == TaskState.REJECTED }
                AlertDialog.Builder(this).setTitle("К какой строке привязать КМ?")
                    .setItems(open.map { it.title() + it.detail().let { d -> if (d.isEmpty()) "" else "\n$d" } }
                        .toTypedArray()) { _, i -> TaskScan.pendingRaw?.let { onScan(it, open[i]) } }
                    .setNegativeButton("Отмена") { _, _ -> TaskScan.pendingRaw = null }.show()
            }
            else -> { show(r.text, false); Feedback.error(this) }
        }
        refresh(); wedge.focus()
    }

    private fun manualDialog() {
        val f = EditText(this).apply { hint = "Код маркировки" }
        AlertDialog.Builder(this).setTitle("Ввод вручную")
            .setView(f)
            .setPositiveButton("Добавить") { _, _ -> onScan(f.text.toString()) }
            .setNegativeButton("Отмена", null).show()
    }

    private fun unbindDialog(t: Task) {
        AlertDialog.Builder(this).setTitle("Отменить привязку?")
            .setMessage("${t.title()}\n№ ${t.seqNo ?: 0} · ещё не отправлено на сервер")
            .setPositiveButton("Отменить привязку") { _, _ -> repo.unbindLocal(t.id); refresh() }
            .setNegativeButton("Оставить", null).show()
    }

    private fun show(text: String, ok: Boolean) {
        msgView.text = text
        msgView.setTextColor(Color.parseColor(if (ok) "#2E7D32" else "#B71C1C"))
    }
}
