/*
 * Keeps the local SQLite record of documents and their scanned items per owner key, together with
 * the state of the send queue. Every document read goes through docSelect plus a caller-supplied
 * WHERE clause, so each Doc arrives with live counts of its non-deleted and unsent items. A
 * document starts as a draft in createDoc and takes items through addItem until finalizeDoc
 * switches it to final. The sync side then picks work with docsToSync, unsentItems,
 * deletedSentItems and docsToDeleteRemotely, and records results with markSent, setRemoteId,
 * setFinalizedSent, purgeItem and purgeDoc. Deletion becomes a flag instead of a row removal once
 * something has reached the server, so the queue can still report it.
 */
package ru.ellalin.tsd

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.UUID

// Хранилище локальной базы документов и позиций.
class Repo(ctx: Context) {
    private val helper = Db.get(ctx)
    /**
     * Every call asks the helper for the writable database, and reads also go through this handle.
     */
    private fun w(): SQLiteDatabase = helper.writableDatabase

    /**
     * readDoc depends on this column order: index 8 counts live items, index 9 counts live items
     * not yet sent, and owner and num sit at 10 and 11. The trailing space lets callers append
     * WHERE and ORDER BY text directly.
     */
    private val docSelect =
        "SELECT d.id, d.uuid, d.remote_id, d.status, d.created_at, d.deleted, " +
        "d.finalized_sent, d.last_error, " +
        "(SELECT COUNT(*) FROM items i WHERE i.doc_id = d.id AND i.deleted = 0), " +
        "(SELECT COUNT(*) FROM items i WHERE i.doc_id = d.id AND i.deleted = 0 AND i.sent = 0), " +
        "d.owner, d.num " +
        "FROM docs d "

    /**
     * Maps one row by column position. Nullable columns are checked with isNull first, so NULL
     * stays null instead of becoming a number. A NULL owner becomes an empty string.
     */
    private fun readDoc(c: Cursor) = Doc(
        id = c.getLong(0),
        uuid = c.getString(1),
        remoteId = if (c.isNull(2)) null else c.getLong(2),
        status = c.getString(3),
        createdAt = c.getLong(4),
        deleted = c.getInt(5) != 0,
        finalizedSent = c.getInt(6) != 0,
        lastError = if (c.isNull(7)) null else c.getString(7),
        itemCount = c.getInt(8),
        unsentCount = c.getInt(9),
        owner = c.getString(10) ?: "",
        num = if (c.isNull(11)) null else c.getInt(11),
    )

    /**
     * where must be valid SQL after FROM docs d, and its ? placeholders must match args in order.
     */
    private fun queryDocs(where: String, args: Array<String>): List<Doc> {
        val list = mutableListOf<Doc>()
        w().rawQuery(docSelect + where, args).use { c ->
            while (c.moveToNext()) list.add(readDoc(c))
        }
        return list
    }

    // ---- документы и их номера ----

    // Новый локальный черновик владельца owner с номером num
    fun createDoc(owner: String, num: Int): Long {
        // The random uuid gives each draft an identity apart from the local row id. remote_id
        // stays NULL until setRemoteId is called.
        val cv = ContentValues().apply {
            put("uuid", UUID.randomUUID().toString())
            put("status", "draft")
            put("created_at", System.currentTimeMillis())
            put("owner", owner)
            put("num", num)
        }
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return w().insert("docs", null, cv)
    }

    // Свои документы аккаунта, новые вверху
    fun listDocs(owner: String): List<Doc> =
        queryDocs("WHERE d.deleted = 0 AND d.owner = ? ORDER BY d.created_at DESC", arrayOf(owner))

    // Чужие документы — других аккаунтов
    fun listOtherDocs(owner: String): List<Doc> =
        queryDocs("WHERE d.deleted = 0 AND d.owner <> ? ORDER BY d.created_at DESC", arrayOf(owner))

    // Сколько документов числится за другими аккаунтами
    fun countOther(owner: String): Int =
        w().rawQuery("SELECT COUNT(*) FROM docs WHERE deleted = 0 AND owner <> ?", arrayOf(owner))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    // Наибольший номер в документах аккаунта (с учётом удалённых)
    fun maxNum(owner: String): Int =
        w().rawQuery("SELECT COALESCE(MAX(num), 0) FROM docs WHERE owner = ?", arrayOf(owner))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * Nothing here checks whether num is already used by the same owner.
     */
    fun setNum(docId: Long, num: Int) {
        w().update("docs", ContentValues().apply { put("num", num) },
            "id = ?", arrayOf(docId.toString()))
    }

    // Документы с пустым владельцем отдаём аккаунту owner.
    fun adoptEmpty(owner: String) {
        // The update matches only the literal empty string, so rows whose owner is NULL are not
        // adopted.
        if (owner.isEmpty()) return
        w().update("docs", ContentValues().apply { put("owner", owner) },
            "owner = ''", null)
    }

    // Переносим документы со старого ключа владельца на новый.
    fun changeOwner(oldKey: String, newKey: String) {
        // An empty oldKey returns early, so rows with an empty owner are moved only by adoptEmpty.
        // Rows whose owner is NULL never match.
        if (oldKey == newKey || oldKey.isEmpty()) return
        w().update("docs", ContentValues().apply { put("owner", newKey) },
            "owner = ?", arrayOf(oldKey))
    }

    // Свои документы без номера и без remote_id, в порядке создания.
    fun docsWithoutNum(owner: String): List<Doc> =
        queryDocs("WHERE d.owner = ? AND d.num IS NULL AND d.remote_id IS NULL " +
                "ORDER BY d.created_at", arrayOf(owner))

    /**
     * Reuses the full document query, so the item counts are filled in. Unlike listDocs, it also
     * returns soft-deleted documents. An unknown id gives null.
     */
    fun getDoc(id: Long): Doc? =
        queryDocs("WHERE d.id = ?", arrayOf(id.toString())).firstOrNull()

    // ---- позиции и КИЗы ----
    fun listItems(docId: Long): List<Item> {
        val list = mutableListOf<Item>()
        // Results are newest first by id, and soft-deleted rows are hidden. kiz and barcode are
        // nullable because addItem fills only one of them.
        w().rawQuery(
            "SELECT id, doc_id, kiz, barcode, scanned_at, sent FROM items " +
            "WHERE doc_id = ? AND deleted = 0 ORDER BY id DESC",
            arrayOf(docId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                list.add(Item(
                    id = c.getLong(0), docId = c.getLong(1),
                    kiz = if (c.isNull(2)) null else c.getString(2),
                    barcode = if (c.isNull(3)) null else c.getString(3),
                    scannedAt = c.getLong(4), sent = c.getInt(5) != 0,
                ))
            }
        }
        return list
    }

    // Дедупликация КИЗов — по ключу (часть кода до <GS>).
    // Для штрихкодов дедупликации нет.
    fun addItem(docId: Long, raw: String): AddResult {
        // A missing document reports LOCKED, the same as a finalized or soft-deleted one.
        val doc = getDoc(docId) ?: return AddResult.LOCKED
        if (!doc.isDraft || doc.deleted) return AddResult.LOCKED
        // Cleaning runs before the barcode test and the key, so an AIM prefix such as ]d2 is never
        // part of the stored value or the key.
        val cleaned = Scan.clean(raw)
        if (cleaned.isEmpty()) return AddResult.EMPTY
        val cv = ContentValues().apply {
            put("doc_id", docId)
            put("scanned_at", System.currentTimeMillis())
            put("sent", 0)
            put("deleted", 0)
        }
        // A value of 1 to 14 digits is stored as a barcode with no key, so the same barcode can be
        // added any number of times.
        if (Scan.isBarcode(cleaned)) {
            cv.put("barcode", cleaned)
        } else {
            // The key is the text before the first GS. For example, ABC<GS>DEF and ABC<GS>XYZ
            // share key ABC, so the second scan is rejected. A GS at position 0 makes the whole
            // string the key.
            val key = Scan.key(cleaned)
            // Only live items of this document are checked, so an item that was soft-deleted
            // earlier does not block a rescan with the same key.
            w().rawQuery(
                "SELECT 1 FROM items WHERE doc_id = ? AND deleted = 0 AND k = ? LIMIT 1",
                arrayOf(docId.toString(), key)
            ).use { c -> if (c.moveToFirst()) return AddResult.DUPLICATE }
            cv.put("kiz", cleaned)
            cv.put("k", key)
        }
        w().insert("items", null, cv)
        return AddResult.OK
    }

    // Неотправленная позиция удаляется сразу, отправленная помечается удалённой
    fun deleteItem(itemId: Long) {
        // An unknown item id returns without any change.
        val sent = w().rawQuery("SELECT sent FROM items WHERE id = ?", arrayOf(itemId.toString()))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else null } ?: return
        // An unsent item is removed outright. A sent item stays with deleted=1, so docsToSync and
        // deletedSentItems can still report the removal until the row is purged.
        if (sent == 0) {
            w().delete("items", "id = ?", arrayOf(itemId.toString()))
        } else {
            w().update("items", ContentValues().apply { put("deleted", 1) },
                "id = ?", arrayOf(itemId.toString()))
        }
    }

    // ---- статусы документов ----
    fun finalizeDoc(docId: Long): Boolean {
        val d = getDoc(docId) ?: return false
        // Only a draft with at least one live item can be finalized, because itemCount comes from
        // the subquery that skips soft-deleted items. Clearing last_error drops any earlier send
        // error.
        if (!d.isDraft || d.itemCount == 0) return false
        w().update("docs", ContentValues().apply {
            put("status", "final")
            putNull("last_error")
        }, "id = ?", arrayOf(docId.toString()))
        return true
    }

    // Удаление черновика. Если документа ещё не было на сервере — удаляем целиком,
    // если уже было — помечаем на удаление с отправкой в очередь.
    fun deleteDraft(docId: Long) {
        val d = getDoc(docId) ?: return
        if (!d.isDraft) return
        // A draft without remote_id is purged together with its items. Otherwise only deleted=1 is
        // set, which hides it from listDocs and makes docsToDeleteRemotely return it.
        if (d.remoteId == null) {
            purgeDoc(docId)
        } else {
            w().update("docs", ContentValues().apply { put("deleted", 1) },
                "id = ?", arrayOf(docId.toString()))
        }
    }

    /**
     * Removes every item of the document, soft-deleted ones included, and then the document row,
     * whatever its status.
     */
    fun purgeDoc(docId: Long) {
        w().delete("items", "doc_id = ?", arrayOf(docId.toString()))
        w().delete("docs", "id = ?", arrayOf(docId.toString()))
    }

    // ---- очередь отправки ----
    fun docsToDeleteRemotely(owner: String): List<Doc> =
        queryDocs("WHERE d.deleted = 1 AND d.owner = ?", arrayOf(owner))

    // Есть ли что отправлять: завершение документа, неотправленные позиции или
    // неотправленное удаление позиций.
    fun docsToSync(owner: String): List<Doc> =
        queryDocs("WHERE d.deleted = 0 AND d.owner = ? AND d.finalized_sent = 0 AND (" +
                "d.status = 'final' OR EXISTS (SELECT 1 FROM items i WHERE i.doc_id = d.id AND (" +
                "(i.deleted = 0 AND i.sent = 0) OR (i.deleted = 1 AND i.sent = 1)))) " +
                "ORDER BY d.created_at", arrayOf(owner))

    // Неотправленные позиции в порядке добавления (по id)
    fun unsentItems(docId: Long): List<Item> =
        listItems(docId).filter { !it.sent }.sortedBy { it.id }

    /**
     * Returns items the server already has but the user removed. sent is set to true without
     * reading it, because the WHERE clause already requires sent = 1.
     */
    fun deletedSentItems(docId: Long): List<Item> {
        val list = mutableListOf<Item>()
        w().rawQuery(
            "SELECT id, doc_id, kiz, barcode, scanned_at, sent FROM items " +
            "WHERE doc_id = ? AND deleted = 1 AND sent = 1", arrayOf(docId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                list.add(Item(
                    id = c.getLong(0), docId = c.getLong(1),
                    kiz = if (c.isNull(2)) null else c.getString(2),
                    barcode = if (c.isNull(3)) null else c.getString(3),
                    scannedAt = c.getLong(4), sent = true,
                ))
            }
        }
        return list
    }

    // Помечаем отправленными в одной транзакции
    fun markSent(ids: List<Long>) {
        // An empty list returns before any transaction is opened.
        if (ids.isEmpty()) return
        val db = w()
        // The updates commit only if the loop finishes without throwing. Otherwise endTransaction
        // in finally rolls them all back.
        db.beginTransaction()
        try {
            for (id in ids) {
                db.update("items", ContentValues().apply { put("sent", 1) },
                    "id = ?", arrayOf(id.toString()))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun purgeItem(id: Long) {
        w().delete("items", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Once this is set, deleteDraft soft-deletes instead of purging, and docsWithoutNum no longer
     * returns the document.
     */
    fun setRemoteId(docId: Long, remoteId: Long) {
        w().update("docs", ContentValues().apply { put("remote_id", remoteId) },
            "id = ?", arrayOf(docId.toString()))
    }

    /**
     * A null msg clears the stored error instead of writing text.
     */
    fun setError(docId: Long, msg: String?) {
        w().update("docs", ContentValues().apply {
            if (msg == null) putNull("last_error") else put("last_error", msg)
        }, "id = ?", arrayOf(docId.toString()))
    }

    /**
     * Also forces status to final. finalized_sent=1 removes the document from docsToSync, while
     * err is still stored, so a finished send can keep a message.
     */
    fun setFinalizedSent(docId: Long, err: String?) {
        w().update("docs", ContentValues().apply {
            put("status", "final")
            put("finalized_sent", 1)
            if (err == null) putNull("last_error") else put("last_error", err)
        }, "id = ?", arrayOf(docId.toString()))
    }

    // Число неотправленных позиций аккаунта
    fun unsentCount(owner: String): Int =
        w().rawQuery(
            "SELECT COUNT(*) FROM items i JOIN docs d ON d.id = i.doc_id " +
            "WHERE d.deleted = 0 AND d.owner = ? AND i.deleted = 0 AND i.sent = 0", arrayOf(owner)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * True when any document needs upload or remote deletion. Both checks load full document lists
     * instead of counting rows.
     */
    fun needsSync(owner: String): Boolean = docsToSync(owner).isNotEmpty() || docsToDeleteRemotely(owner).isNotEmpty()
}
