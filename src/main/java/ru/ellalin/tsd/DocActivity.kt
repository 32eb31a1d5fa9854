/*
 * Runs the screen for one document, chosen by the "doc_id" extra, where codes are collected, the
 * list is shown and the document is finalized or removed. Codes from the wedge field, from
 * ScanInput and from the manual dialog all go to onScan. onScan checks that the document is still
 * a draft, drops fast repeats, stores the code through Repo, gives feedback and redraws. refresh
 * re-reads the document from Repo and rebuilds the list, title, counters and button states. While
 * the screen is resumed, Sync's listener also calls refresh, so results from the server show up
 * here.
 */
package ru.ellalin.tsd

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Работа с документом: приём сканов, состав, отправка/фикс, просмотр ошибки. */
class DocActivity : Activity() {
    private lateinit var repo: Repo
    /**
     * Stays 0 when the extra is missing; refresh then closes the screen if Repo finds no document
     * for it.
     */
    private var docId = 0L

    private lateinit var titleView: TextView
    private lateinit var countView: TextView
    private lateinit var msgView: TextView
    private lateinit var field: EditText
    private lateinit var wedge: Wedge
    private lateinit var cameraBtn: Button
    private lateinit var manualBtn: Button
    private lateinit var list: ListView
    private lateinit var finalBtn: Button
    private lateinit var deleteBtn: Button

    /**
     * Backing list for the adapter, refilled by refresh. The long-click handler looks up the item
     * by list position, so it must match what the adapter shows.
     */
    private val items = ArrayList<Item>()
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    /**
     * lastCode and lastAt hold the last accepted code and its time. onScan drops the same code if
     * it comes again within 1500 ms. Example: the same code at t=1000 and t=2200 is dropped
     * because 1200 < 1500; at t=2600 the gap is 1600, so it goes to Repo, which reports DUPLICATE.
     */
    private var lastCode = ""
    private var lastAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        repo = Repo(this)
        docId = intent.getLongExtra("doc_id", 0L)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(this@DocActivity, 10), dp(this@DocActivity, 8),
                dp(this@DocActivity, 10), dp(this@DocActivity, 8))
        }
        titleView = label(this, "", 16f, true)
        countView = label(this, "", 30f, true)
        msgView = TextView(this).apply { textSize = 15f; minLines = 2 }
        field = EditText(this).apply {
            hint = "Поле сканера (наведите сканер)"; textSize = 14f
        }
        wedge = Wedge(field) { onScan(it) }

        cameraBtn = btn(this, "Камера") { openCamera() }
        manualBtn = btn(this, "Вручную") { manualDialog() }

        list = ListView(this)
        // adapter is declared further down, but it is set up when the object is built, before
        // onCreate runs, so it is not null here.
        list.adapter = adapter
        list.setOnItemLongClickListener { _, _, pos, _ ->
            deleteItemDialog(items[pos]); true
        }

        finalBtn = btn(this, "Зафиксировать") { finalizeDialog() }
        deleteBtn = btn(this, "Удалить") { deleteDialog() }

        root.addView(titleView)
        root.addView(countView)
        root.addView(msgView)
        root.addView(field)
        root.addView(row(this, cameraBtn, manualBtn))
        root.addView(list, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(row(this, finalBtn, deleteBtn))
        setContentView(root)
        // Built only after the views exist. onResume calls start on it, and onResume always
        // follows onCreate.
        scanInput = ScanInput(this) { _, code -> onScan(code) }
    }

    private lateinit var scanInput: ScanInput

    override fun onResume() {
        super.onResume()
        scanInput.start()
        // Each sync update redraws this screen. onPause clears the listener so a paused screen is
        // not redrawn.
        Sync.listener = { refresh() }
        refresh()
        wedge.focus()
    }

    override fun onPause() {
        scanInput.stop()
        Sync.listener = null
        super.onPause()
    }

    private fun refresh() {
        val doc = repo.getDoc(docId)
        if (doc == null) { finish(); return }
        // The screen closes if the document belongs to another account than the current one.
        if (doc.owner != Account.current(this)) {
            Toast.makeText(this, "Документ другого кабинета — недоступен", Toast.LENGTH_LONG).show()
            finish(); return
        }

        items.clear(); items.addAll(repo.listItems(docId))
        adapter.notifyDataSetChanged()

        val stateText = when {
            doc.isDraft -> "черновик"
            doc.finalizedSent -> "зафиксирован и отправлен"
            else -> "зафиксирован, ждёт отправки"
        }
        titleView.text = "Документ №${doc.shownNo} · ${dateFmt.format(Date(doc.createdAt))} · $stateText"
        countView.text = "Позиций: ${doc.itemCount}" + when {
            doc.pending > 0 -> "  (не отправлено: ${doc.pending})"
            else -> ""
        }
        // A stored error is shown only when the message area is empty, so it does not overwrite
        // the result of a fresh scan.
        doc.lastError?.let { if (msgView.text.isEmpty()) show("⚠ $it", false) }

        val canEdit = doc.isDraft
        cameraBtn.isEnabled = canEdit
        manualBtn.isEnabled = canEdit
        field.isEnabled = canEdit
        finalBtn.visibility = if (canEdit) View.VISIBLE else View.GONE
        deleteBtn.text = if (canEdit) "Удалить" else "Убрать из списка"
        // Drafts show "delete" and sent finalized documents show "remove from list". A finalized
        // document not yet sent hides the button, so deleteDialog's non-draft branch is only
        // reached for sent documents.
        deleteBtn.visibility = if (!canEdit && !doc.finalizedSent) View.GONE else View.VISIBLE
        if (canEdit) wedge.focus()
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(p: Int): Any = items[p]
        override fun getItemId(p: Int) = items[p].id
        override fun getView(pos: Int, c: View?, parent: ViewGroup?): View {
            val item = items[pos]
            // Reuses the recycled row when it is a TextView; otherwise it makes a new one.
            val tv = (c as? TextView) ?: TextView(this@DocActivity)
            tv.apply {
                setPadding(dp(this@DocActivity, 10), dp(this@DocActivity, 8),
                    dp(this@DocActivity, 10), dp(this@DocActivity, 8))
                textSize = 14f
                setTextColor(Color.parseColor("#222222"))
            }
            // The kiz code wins when present. With no kiz and a null barcode, the row shows just
            // the prefix.
            val head = if (item.kiz != null) "КМ ${Scan.short(item.kiz)}"
            else "ШК ${item.barcode ?: ""}"
            tv.text = head + "\n" + fmt.format(Date(item.scannedAt)) +
                if (item.sent) " · отправлено" else ""
            return tv
        }
    }

    // ── сканирование ────────────────────────────────────────────
    private fun onScan(raw: String) {
        val doc = repo.getDoc(docId)
        // The document is read again on every scan because sync or finalizing may have changed its
        // state since the last refresh.
        if (doc == null || !doc.isDraft) {
            show("Документ зафиксирован — сканирование закрыто", false)
            Feedback.error(this); return
        }
        val code = Scan.clean(raw)
        // Input that cleans to nothing is ignored quietly and does not update the repeat filter.
        if (code.isEmpty()) return
        val now = System.currentTimeMillis()
        if (code == lastCode && now - lastAt < 1500) return   // дубль от сканера — игнор
        lastCode = code; lastAt = now

        val label = if (Scan.isBarcode(code)) "ШК $code" else Scan.short(code)
        // Only a newly added item starts a sync. Other results beyond the three listed give no
        // message, but the screen is still redrawn.
        when (repo.addItem(docId, code)) {
            AddResult.OK -> { show("Принято: $label", true); Feedback.ok(this); Sync.kick(this) }
            AddResult.DUPLICATE -> { show("Уже есть в документе: $label", false); Feedback.error(this) }
            AddResult.LOCKED -> { show("Документ закрыт для сканирования", false); Feedback.error(this) }
            else -> {}
        }
        refresh(); wedge.focus()
    }

    private fun openCamera() {
        startActivity(Intent(this, CameraActivity::class.java).apply {
            putExtra("mode", "doc"); putExtra("doc_id", docId)
        })
    }

    private fun manualDialog() {
        val f = EditText(this).apply { hint = "Код КМ или штрихкод" }
        AlertDialog.Builder(this).setTitle("Ввод вручную")
            .setView(f)
            .setPositiveButton("Добавить") { _, _ -> onScan(f.text.toString()) }
            .setNegativeButton("Отмена", null).show()
    }

    private fun deleteItemDialog(item: Item) {
        // Returns quietly if the document no longer exists.
        val doc = repo.getDoc(docId) ?: return
        if (!doc.isDraft) {
            Toast.makeText(this, "Зафиксированный документ не редактируется",
                Toast.LENGTH_SHORT).show(); return
        }
        AlertDialog.Builder(this).setTitle("Удалить позицию?")
            .setMessage(if (item.kiz != null) Scan.short(item.kiz) else (item.barcode ?: ""))
            .setPositiveButton("Удалить") { _, _ ->
                repo.deleteItem(item.id); Sync.kick(this); refresh()
            }.setNegativeButton("Отмена", null).show()
    }

    private fun finalizeDialog() {
        val doc = repo.getDoc(docId) ?: return
        // A document with no items cannot be finalized; the dialog is not shown.
        if (doc.itemCount == 0) {
            Toast.makeText(this, "Документ пуст", Toast.LENGTH_SHORT).show(); return
        }
        AlertDialog.Builder(this).setTitle("Зафиксировать документ?")
            .setMessage("Позиций: ${doc.itemCount}. После фиксации документ нельзя " +
                "изменить на устройстве.")
            .setPositiveButton("Зафиксировать") { _, _ ->
                if (repo.finalizeDoc(docId)) {
                    show("Документ зафиксирован. Отправка на сервер…", true)
                    Sync.start(this)
                }
                // Runs whether or not finalizing worked, so buttons and state text match what Repo
                // holds.
                refresh()
            }.setNegativeButton("Отмена", null).show()
    }

    /**
     * A draft is deleted with its items and a sync is started. A finalized document is only purged
     * from the device, with no sync. Both branches close the screen.
     */
    private fun deleteDialog() {
        val doc = repo.getDoc(docId) ?: return
        if (doc.isDraft) {
            AlertDialog.Builder(this).setTitle("Удалить документ?")
                .setMessage("Черновик и все его позиции будут удалены. Операция необратима.")
                .setPositiveButton("Удалить") { _, _ ->
                    repo.deleteDraft(docId); Sync.start(this); finish()
                }.setNegativeButton("Отмена", null).show()
        } else {
            AlertDialog.Builder(this).setTitle("Убрать из списка?")
                .setMessage("Документ уже на сервере (в личном кабинете). С устройства он будет убран.")
                .setPositiveButton("Убрать") { _, _ ->
                    repo.purgeDoc(docId); finish()
                }.setNegativeButton("Отмена", null).show()
        }
    }

    /**
     * Green text for success, red for errors. refresh uses the same view for stored errors.
     */
    private fun show(text: String, ok: Boolean) {
        msgView.text = text
        msgView.setTextColor(Color.parseColor(if (ok) "#2E7D32" else "#B71C1C"))
    }
}
