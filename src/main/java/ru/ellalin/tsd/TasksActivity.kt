/*
 * Shows the task batches for the selected marketplace tab ("wb" or "ozon") and lets the user open,
 * hide or cancel them. TaskRepo supplies the data, refresh() copies it into the batches list, and
 * the inline adapter draws each batch as a plain TextView. refresh() also redraws the tab counts,
 * the tab tints and the sync status line. onResume registers refresh as TaskSync's listener and
 * starts a sync, and onPause removes the listener again. The chosen tab is kept in a companion
 * field, so a new instance of the activity opens on the same tab.
 */
package ru.ellalin.tsd

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/** Задания. Под табами WB / Ozon — свои списки. «Обновить» — ручная синхронизация. */
class TasksActivity : Activity() {
    private lateinit var repo: TaskRepo
    private lateinit var statusView: TextView
    private lateinit var wbBtn: Button
    private lateinit var ozBtn: Button
    private lateinit var hintView: TextView
    private lateinit var list: ListView

    /**
     * The current tab. refresh() uses it to filter listBatches and to pick the active tint, and
     * onResume overwrites it from lastSource.
     */
    private var source = "wb"
    private val batches = ArrayList<TaskBatch>()
    /**
     * The adapter reads batches directly, so the list must only change right before
     * notifyDataSetChanged. A new TextView is built on every call and the recycled view v is
     * ignored.
     */
    private val adapter = object : BaseAdapter() {
        override fun getCount() = batches.size
        override fun getItem(i: Int) = batches[i]
        override fun getItemId(i: Int) = batches[i].id
        override fun getView(i: Int, v: View?, p: ViewGroup?): View {
            val b = batches[i]
            val tv = TextView(this@TasksActivity)
            tv.setPadding(dp(14), dp(12), dp(14), dp(12)); tv.textSize = 16f
            tv.setTextColor(Color.parseColor("#222222"))
            // Example: title "A", done 3, total 10, queued 2 gives "A\nПривязано 3 из 10 · ждут
            // отправки: 2".
            var t = "${b.title}\nПривязано ${b.done} из ${b.total}"
            if (b.queued > 0) t += " · ждут отправки: ${b.queued}"
            if (b.status == "done") t += " · выполнено"
            tv.text = t
            tv.setBackgroundColor(if (b.status == "done") Color.parseColor("#F1F8E9") else Color.WHITE)
            return tv
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Задания"; repo = TaskRepo(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        statusView = TextView(this).apply { textSize = 14f; setPadding(dp(4), dp(4), dp(4), dp(8)) }

        // Each tab calls select(), which saves the choice and then redraws.
        wbBtn = colorBtn("WB", SourceColor.of("wb")) { select("wb") }
        ozBtn = colorBtn("Ozon", SourceColor.of("ozon")) { select("ozon") }
        // Only starts the exchange. The screen is updated later through the listener set in
        // onResume.
        val updateBtn = btn("Обновить") { TaskSync.start(this, true) }

        hintView = TextView(this).apply {
            textSize = 14f; setTextColor(Color.parseColor("#757575"))
            setPadding(dp(8), dp(16), dp(8), dp(16))
        }

        list = ListView(this).apply {
            adapter = this@TasksActivity.adapter
            setOnItemClickListener { _, _, i, _ ->
                startActivity(Intent(this@TasksActivity, TaskActivity::class.java)
                    .putExtra("batch_id", batches[i].id))
            }
            setOnItemLongClickListener { _, _, i, _ -> removeDialog(batches[i]); true }
        }

        root.addView(statusView)
        root.addView(row(wbBtn, ozBtn))
        root.addView(hintView)
        // Height 0 with weight 1 lets the list take all the space between the tab row and the
        // bottom hint and button.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val hint = TextView(this).apply {
            text = "Чтобы удалить задание, задержите на нём палец."
            textSize = 12f; setTextColor(Color.parseColor("#757575"))
            setPadding(dp(4), dp(6), dp(4), dp(6))
        }
        root.addView(hint)
        root.addView(updateBtn)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Restores the saved tab, so coming back from TaskActivity or recreating the activity
        // keeps the same tab.
        source = lastSource
        // The listener is set before the first refresh and before the sync starts, so a finished
        // exchange redraws the screen while the activity is visible.
        TaskSync.listener = { refresh() }
        refresh()
        TaskSync.start(this, true)
    }

    /**
     * With the listener cleared, sync updates no longer call refresh() while the activity is
     * paused.
     */
    override fun onPause() { TaskSync.listener = null; super.onPause() }

    private fun select(s: String) {
        source = s; lastSource = s
        refresh()
    }

    private fun removeDialog(b: TaskBatch) {
        // Пока есть неотправленные привязки, удалять задание нельзя
        if (b.queued > 0) {
            AlertDialog.Builder(this)
                .setTitle("Есть неотправленные привязки")
                .setMessage("Часть кодов отсканирована, но ещё не отправлена на сервер. " +
                    "Нажмите «Обновить», дождитесь отправки и повторите.")
                .setPositiveButton("OK", null).show()
            return
        }
        // A batch counts as finished by its status or by its counts. For example, done 5 of total
        // 5 counts even without status "done". A batch with total 0 counts only if its status is
        // "done".
        val isDone = b.status == "done" || (b.total > 0 && b.done == b.total)
        // A finished batch is removed only from the local repo, with no server call.
        if (isDone) {
            // Локальное удаление — привязки на сервере ОСТАНУТСЯ.
            AlertDialog.Builder(this)
                .setTitle("Убрать с устройства?")
                .setMessage("${b.title}\nПривязки на сервере останутся.")
                .setPositiveButton("Убрать") { _, _ ->
                    repo.deleteBatch(b.id); refresh()
                }
                .setNegativeButton("Отмена", null).show()
            return
        }
        // Задание не выполнено — «Удалить» отменяет его на сервере.
        val open = b.total - b.done
        // With nothing bound yet, the whole batch is cancelled. Otherwise only the open part goes:
        // done 3 of total 10 gives open = 7.
        val msg = if (b.done == 0)
            "${b.title}\nБудет удалено заданий: $open. Они пропадут и из личного кабинета."
        else
            "${b.title}\nПривязано ${b.done} из ${b.total}. Привязанные останутся, " +
            "будут удалены только невыполненные: $open."
        AlertDialog.Builder(this)
            .setTitle("Удалить задание?")
            .setMessage(msg)
            .setPositiveButton("Удалить") { _, _ ->
                Toast.makeText(this, "Удаляем…", Toast.LENGTH_SHORT).show()
                TaskSync.cancelBatch(this, b.id) { ok, err ->
                    if (!isFinishing) {
                        if (ok) {
                            // The local change follows the server result. A batch with no bound
                            // codes is deleted completely; otherwise only its open tasks go, so
                            // the bound ones stay visible.
                            if (b.done == 0) repo.deleteBatch(b.id)        // вообще всё
                            else repo.deleteOpenTasks(b.id)                // только невыполненные
                            refresh()
                            Toast.makeText(this, "Задание удалено", Toast.LENGTH_SHORT).show()
                        } else {
                            // The error text from cancelBatch is shown as it is, as a long toast.
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton("Отмена", null).show()
    }

    fun refresh() {
        val account = Account.current(this)
        // Replaces the contents in place, because the adapter holds this same list object.
        batches.clear(); batches.addAll(repo.listBatches(account, source))
        adapter.notifyDataSetChanged()

        // Сколько не привязано — на метках вкладок
        val wbCount = repo.openCount(account, "wb")
        val ozCount = repo.openCount(account, "ozon")
        wbBtn.text = "WB" + if (wbCount > 0) " ($wbCount)" else ""
        ozBtn.text = "Ozon" + if (ozCount > 0) " ($ozCount)" else ""
        // активная вкладка — залита цветом маркетплейса, неактивная — бледной
        wbBtn.backgroundTintList = ColorStateList.valueOf(
            if (source == "wb") SourceColor.of("wb") else SourceColor.pale("wb"))
        ozBtn.backgroundTintList = ColorStateList.valueOf(
            if (source == "ozon") SourceColor.of("ozon") else SourceColor.pale("ozon"))

        // The hint shows only when the current tab has no batches.
        hintView.visibility = if (batches.isEmpty()) View.VISIBLE else View.GONE
        hintView.text = "Заданий ${SourceColor.name(source)} нет. В личном кабинете нажмите " +
            "«Передать на ТСД», затем «Обновить» здесь."

        // Статус синхронизации
        val queued = repo.queuedCount(account)
        val token = Prefs.token(this)
        val sb = StringBuilder()
        // A missing token turns the status red and hides the sync text. With a token, the colour
        // is orange while codes are queued and green otherwise, even during an exchange.
        if (token.isEmpty()) {
            sb.append("Не задан токен устройства — откройте «Настройки».")
            statusView.setTextColor(Color.parseColor("#B71C1C"))
        } else {
            if (TaskSync.isRunning) sb.append("Обмен с сервером…")
            else {
                if (queued > 0) sb.append("Ждут отправки: ").append(queued).append(". ")
                sb.append(TaskSync.lastMessage)
            }
            statusView.setTextColor(
                if (queued > 0) Color.parseColor("#E65100") else Color.parseColor("#2E7D32"))
        }
        statusView.text = sb.toString()
    }

    companion object {
        /** Запоминаем выбор таба между заходами. */
        private var lastSource = "wb"
    }
}
