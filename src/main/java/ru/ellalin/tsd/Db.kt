package ru.ellalin.tsd

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// Локальная база: документы и позиции (Repo), партии и задания (TaskRepo).
class Db private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "tsd.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE docs (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, " +
            "remote_id INTEGER, status TEXT NOT NULL, created_at INTEGER NOT NULL, owner TEXT, " +
            "num INTEGER, deleted INTEGER NOT NULL DEFAULT 0, " +
            "finalized_sent INTEGER NOT NULL DEFAULT 0, last_error TEXT)")
        db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id INTEGER NOT NULL, " +
            "kiz TEXT, k TEXT, barcode TEXT, scanned_at INTEGER NOT NULL, " +
            "sent INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE INDEX items_doc ON items (doc_id, k)")
        db.execSQL("CREATE TABLE task_batches (id INTEGER PRIMARY KEY, owner TEXT, source TEXT, " +
            "title TEXT, last_seq INTEGER NOT NULL DEFAULT 0, status TEXT, created_at INTEGER)")
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, batch_id INTEGER NOT NULL, owner TEXT, " +
            "source TEXT, ref_id TEXT, posting_number TEXT, article TEXT, sku TEXT, " +
            "product_name TEXT, size TEXT, color TEXT, gtins TEXT, sticker TEXT, " +
            "st INTEGER NOT NULL DEFAULT 0, cis TEXT, k TEXT, seq_no INTEGER, scanned_at INTEGER, " +
            "force_flag INTEGER NOT NULL DEFAULT 0, msg TEXT)")
        db.execSQL("CREATE INDEX tasks_batch ON tasks (batch_id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        @Volatile private var instance: Db? = null

        // Один помощник на процесс.
        fun get(ctx: Context): Db = instance ?: synchronized(this) {
            instance ?: Db(ctx.applicationContext).also { instance = it }
        }
    }
}
