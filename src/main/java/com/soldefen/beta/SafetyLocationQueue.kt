/*
 * Keeps location samples per session in a SQLite table, encrypting each payload with
 * LocalPayloadCipher under a key string made from the session and sample id. enqueue stores a
 * READY row, or a BLOCKED row with no payload when encryption fails, and then purges rows older
 * than a day. pending reads READY rows oldest first and decrypts them. It collects replacement
 * envelopes and block markers, then writes them in one transaction after the cursor closes.
 * acknowledge removes delivered ids, while deleteSession and purgeExpired delete and then re-count
 * to report whether matching rows remain.
 */
package com.soldefen.beta

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

internal class SafetyLocationQueue(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    private val cipher = LocalPayloadCipher("safety_location_queue")

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        val enabled = db.rawQuery("PRAGMA secure_delete=ON", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) == 1 else false
        }
        if (!enabled) throw IllegalStateException("secure_delete_not_enabled")
    }
    override fun onCreate(db: SQLiteDatabase) = createEncryptedSchema(db)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion == 1 && newVersion >= 2) {
            migrateLegacyV1(db)
        }
    }

    private fun createEncryptedSchema(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS samples (
                id TEXT PRIMARY KEY,
                session_id TEXT NOT NULL,
                payload BLOB,
                captured_at INTEGER NOT NULL,
                state TEXT NOT NULL DEFAULT 'READY',
                error_code TEXT
            )""",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS samples_session_time ON samples(session_id, state, captured_at)",
        )
    }

    private fun migrateLegacyV1(db: SQLiteDatabase) {
        // SQLite keeps the index name attached to the renamed table, so it is dropped here;
        // otherwise CREATE INDEX IF NOT EXISTS would skip building it on the new table.
        db.execSQL("ALTER TABLE samples RENAME TO samples_legacy_v1")
        db.execSQL("DROP INDEX IF EXISTS samples_session_time")
        createEncryptedSchema(db)
        // The legacy payload column is read as plaintext and re-encrypted row by row, oldest
        // first.
        db.query(
            "samples_legacy_v1",
            null,
            null,
            null,
            null,
            null,
            "captured_at ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.string("id")
                val sessionId = cursor.string("session_id")
                val values = ContentValues()
                values.put("id", id)
                values.put("session_id", sessionId)
                values.put("captured_at", cursor.long("captured_at"))
                // A row that fails to encrypt is still carried over as BLOCKED with a null
                // payload, so no sample id is lost in the migration.
                try {
                    val key = rowKey(sessionId, id)
                    val plaintext = cursor.string("payload")
                    values.put("payload", cipher.encrypt(key, plaintext))
                    values.put("state", STATE_READY)
                    values.putNull("error_code")
                } catch (_: Exception) {
                    values.putNull("payload")
                    values.put("state", STATE_BLOCKED)
                    values.put("error_code", "LEGACY_MIGRATION_FAILED")
                    logBlocked("LEGACY_MIGRATION_FAILED")
                }
                db.insertOrThrow("samples", null, values)
            }
        }
        // Dropped only after every row is copied; onUpgrade runs inside the helper's transaction,
        // so an earlier exception rolls back the whole migration.
        db.execSQL("DROP TABLE samples_legacy_v1")
    }

    fun enqueue(id: String, sessionId: String, payload: String, capturedAt: Long) {
        val values = ContentValues()
        values.put("id", id)
        values.put("session_id", sessionId)
        values.put("captured_at", capturedAt)
        try {
            values.put("payload", cipher.encrypt(rowKey(sessionId, id), payload))
            values.put("state", STATE_READY)
            values.putNull("error_code")
        } catch (_: Exception) {
            values.putNull("payload")
            values.put("state", STATE_BLOCKED)
            values.put("error_code", "ENCRYPTION_FAILED")
            logBlocked("ENCRYPTION_FAILED")
        }
        // CONFLICT_IGNORE keeps an existing row with the same id and discards the new values. The
        // purge afterwards means a sample with capturedAt = now - 90,000,000 is deleted right
        // after insertion.
        writableDatabase.insertWithOnConflict("samples", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        purgeExpired()
    }

    fun pending(sessionId: String, limit: Int = 100): List<QueuedSafetySample> {
        val records = mutableListOf<QueuedSafetySample>()
        val mutations = mutableListOf<PendingMutation>()
        // The limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100.
        readableDatabase.query(
            "samples",
            arrayOf("id", "payload"),
            "session_id = ? AND state = ?",
            arrayOf(sessionId, STATE_READY),
            null,
            null,
            "captured_at ASC",
            limit.coerceIn(1, 100).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                try {
                    // A null payload, such as one left by a failed encryption, goes down the
                    // blocked path instead of being returned.
                    if (cursor.isNull(1)) throw CorruptLocalPayloadException()
                    val decrypted = cipher.decryptAndRotate(rowKey(sessionId, id), cursor.getBlob(1))
                    records.add(QueuedSafetySample(id, decrypted.plaintext))
                    // When the cipher returns a new envelope, the stored payload is replaced
                    // afterwards, so the next read uses it.
                    decrypted.rotatedEnvelope?.let { mutations.add(PendingMutation.rotate(id, it)) }
                } catch (error: Exception) {
                    // Records that cannot be opened are marked blocked instead of being returned.
                    val code = localQueueFailureCode(error)
                    mutations.add(PendingMutation.block(id, code))
                    logBlocked(code)
                }
            }
        }
        // Updates wait until the read cursor is closed; blocked rows then drop out of later
        // results because the query selects only READY rows.
        applyMutations(mutations)
        return records
    }

    fun acknowledge(ids: List<String>): Int {
        if (ids.isEmpty()) return 0
        val placeholders = ids.joinToString(",") { "?" }
        // One placeholder per id; the result counts only rows actually deleted, so unknown ids add
        // nothing.
        return writableDatabase.delete("samples", "id IN ($placeholders)", ids.toTypedArray())
    }

    fun deleteSession(sessionId: String): Boolean {
        writableDatabase.delete("samples", "session_id = ?", arrayOf(sessionId))
        // Counts every state, so true means neither READY nor BLOCKED rows are left for the
        // session.
        return countAll(sessionId) == 0
    }

    fun purgeExpired(now: Long = System.currentTimeMillis()): Boolean {
        // Applies to all sessions. With now = 100,000,000 the cutoff is 13,600,000, and only rows
        // captured strictly before it are removed.
        writableDatabase.delete(
            "samples",
            "captured_at < ?",
            arrayOf((now - MAX_AGE_MS).toString()),
        )
        return readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM samples WHERE captured_at < ?",
            arrayOf((now - MAX_AGE_MS).toString()),
        ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) == 0 }
    }

    fun count(sessionId: String): Int = countByState(sessionId, STATE_READY)

    fun blockedCount(sessionId: String): Int = countByState(sessionId, STATE_BLOCKED)

    private fun countByState(sessionId: String, state: String): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM samples WHERE session_id = ? AND state = ?",
            arrayOf(sessionId, state),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    private fun countAll(sessionId: String): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM samples WHERE session_id = ?",
            arrayOf(sessionId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    private fun applyMutations(mutations: List<PendingMutation>) {
        if (mutations.isEmpty()) return
        // All updates share one transaction, so either every block and rotate update is stored or
        // none is.
        val db = writableDatabase
        db.beginTransaction()
        try {
            mutations.forEach { mutation ->
                db.update("samples", mutation.values, "id = ?", arrayOf(mutation.id))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun Cursor.string(column: String) =
        getString(getColumnIndexOrThrow(column))

    private fun Cursor.long(column: String): Long =
        getLong(getColumnIndexOrThrow(column))

    /**
     * Built the same way in migration, enqueue and pending, so each row is decrypted with the key
     * string it was encrypted with.
     */
    private fun rowKey(sessionId: String, id: String): String =
        "sample:$sessionId:$id"

    private fun logBlocked(code: String) =
        Log.w(LOG_TAG, "queue_record_blocked queue=safety code=$code")

    /**
     * Column changes for one row by id: block sets state and error code but leaves the payload,
     * while rotate swaps the payload and clears the error code but keeps the state.
     */
    private data class PendingMutation(
        val id: String,
        val values: ContentValues,
    ) {
        companion object {
            fun block(id: String, code: String): PendingMutation =
                PendingMutation(
                    id,
                    ContentValues().apply {
                        put("state", STATE_BLOCKED)
                        put("error_code", code)
                    },
                )

            fun rotate(id: String, payload: ByteArray): PendingMutation =
                PendingMutation(
                    id,
                    ContentValues().apply {
                        put("payload", payload)
                        putNull("error_code")
                    },
                )
        }
    }

    companion object {
        private const val LOG_TAG = "PTMLocalQueue"
        private const val DATABASE_NAME = "ptm_safety_locations.db"
        private const val DATABASE_VERSION = 2
        private const val MAX_AGE_MS = 24L * 60L * 60L * 1000L
        private const val STATE_BLOCKED = "BLOCKED"
        private const val STATE_READY = "READY"
    }
}
