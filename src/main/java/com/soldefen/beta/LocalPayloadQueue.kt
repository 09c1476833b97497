/*
 * Keeps payloads as SQLite rows sealed under this queue's purpose and bound to "purpose:id", and
 * hands READY rows back oldest first for a caller to send and then acknowledge. enqueue seals and
 * inserts. pending opens rows under a read cursor, then applies the blocking and re-sealing
 * updates in one transaction after the cursor closes. acknowledge deletes by id, and count sees
 * only READY rows. Each subclass fixes the database file, purpose and item constructor, so every
 * queue has its own file and key purpose.
 */
package com.soldefen.beta

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Encrypted queue of payloads keyed by id, on the model of SafetyLocationQueue without sessions.
 * A row is READY with an encrypted payload, or BLOCKED with an error code, and BLOCKED rows are
 * never returned by pending.
 */
internal open class LocalPayloadQueue<T>(
    context: Context,
    databaseName: String,
    private val purpose: String,
    private val item: (String, String) -> T,
) : SQLiteOpenHelper(context, databaseName, null, 1) {
    private val cipher = LocalPayloadCipher(purpose)

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.rawQuery("PRAGMA secure_delete=ON", null).use { cursor ->
            if (!cursor.moveToFirst() || cursor.getInt(0) != 1) throw IllegalStateException("secure_delete_not_enabled")
        }
    }

    /**
     * payload is nullable because a row blocked at enqueue has no ciphertext.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE items (
                id TEXT PRIMARY KEY,
                payload BLOB,
                captured_at INTEGER NOT NULL,
                state TEXT NOT NULL DEFAULT 'READY',
                error_code TEXT
            )""",
        )
        // Matches pending's filter on state and its ordering by captured_at.
        db.execSQL("CREATE INDEX items_state_time ON items(state, captured_at)")
    }

    /**
     * Only schema version 1 exists, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * A duplicate id keeps the existing row. A failed encryption stores the row BLOCKED.
     */
    fun enqueue(id: String, payload: String, capturedAt: Long) {
        val values = ContentValues()
        values.put("id", id)
        values.put("captured_at", capturedAt)
        try {
            // The row key binds the ciphertext to this queue and id, e.g. purpose "sos-queue" with
            // id "sos-1" gives "sos-queue:sos-1".
            values.put("payload", cipher.encrypt(rowKey(id), payload))
            values.put("state", STATE_READY)
        } catch (_: Exception) {
            values.put("state", STATE_BLOCKED)
            values.put("error_code", "ENCRYPTION_FAILED")
            logBlocked("ENCRYPTION_FAILED")
        }
        // CONFLICT_IGNORE on the id primary key leaves the first row untouched, state and payload
        // included.
        writableDatabase.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * READY rows oldest first, the limit clamped to 1..100. Rows that cannot be opened are
     * blocked, and rows under an older key are re-sealed, after the cursor is closed.
     */
    fun pending(limit: Int): List<T> {
        val records = mutableListOf<T>()
        val mutations = mutableListOf<Pair<String, ContentValues>>()
        // The limit is clamped, so 0 asks for 1 row and 500 asks for 100.
        readableDatabase.query(
            "items",
            arrayOf("id", "payload"),
            "state = ?",
            arrayOf(STATE_READY),
            null,
            null,
            "captured_at ASC",
            limit.coerceIn(1, 100).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                try {
                    // A null payload is treated as corrupt and so blocked like any other
                    // unreadable row.
                    if (cursor.isNull(1)) throw CorruptLocalPayloadException()
                    val opened = cipher.decryptAndRotate(rowKey(id), cursor.getBlob(1))
                    records.add(item(id, opened.plaintext))
                    // Set only when the row was sealed under an older key version; the new
                    // envelope replaces the stored one.
                    opened.rotatedEnvelope?.let { mutations.add(id to ContentValues().apply { put("payload", it) }) }
                } catch (error: Exception) {
                    // The failure code comes from the exception's type, e.g. integrity, format or
                    // missing key.
                    val code = localQueueFailureCode(error)
                    mutations.add(id to ContentValues().apply { put("state", STATE_BLOCKED); put("error_code", code) })
                    logBlocked(code)
                }
            }
        }
        // Writes wait until the cursor is closed. They run in one transaction, so either all of
        // them apply or none do.
        if (mutations.isNotEmpty()) {
            val db = writableDatabase
            db.beginTransaction()
            try {
                mutations.forEach { (id, values) -> db.update("items", values, "id = ?", arrayOf(id)) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        return records
    }

    /**
     * Returns how many rows were deleted, so unknown ids don't count. An empty list returns 0
     * without touching the database.
     */
    fun acknowledge(ids: List<String>): Int {
        if (ids.isEmpty()) return 0
        val placeholders = ids.joinToString(",") { "?" }
        return writableDatabase.delete("items", "id IN ($placeholders)", ids.toTypedArray())
    }

    /**
     * BLOCKED rows are excluded, matching what pending can return.
     */
    fun count(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM items WHERE state = ?", arrayOf(STATE_READY))
            .use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    private fun rowKey(id: String): String = "$purpose:$id"

    private fun logBlocked(code: String) =
        Log.w("PTMLocalQueue", "queue_record_blocked queue=$purpose code=$code")

    private companion object {
        const val STATE_BLOCKED = "BLOCKED"
        const val STATE_READY = "READY"
    }
}
