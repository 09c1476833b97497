/*
 * Keeps an encrypted on-device queue of GPS route samples and checkpoint events in SQLite, and
 * keeps the current tracking session's settings and sample counter in shared preferences. A caller
 * starts a session with begin, records samples with insert and checkpoint candidates with
 * addCheckpointCandidate, then reads batches with samples and events and deletes delivered rows
 * with acknowledge and acknowledgeEvents. Each payload is encrypted under a row key built from the
 * row's id, and a row whose payload cannot be encrypted or opened is kept with state BLOCKED and
 * an error code. The read methods collect their row updates in a list and write them in one
 * transaction once the cursor is closed. A version 1 database is rebuilt by turning its plaintext
 * columns into encrypted payloads.
 */
package com.soldefen.beta

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class RouteSampleStore(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    /**
     * Holds one session at a time: active and paused flags, session id, profile, checkpoints and
     * the next sample sequence. finish clears every key.
     */
    private val prefs = context.getSharedPreferences("ptm_route_state", Context.MODE_PRIVATE)
    /**
     * Every call passes a row key from sampleRowKey or eventRowKey, so a payload is bound to the
     * id of the row that stores it.
     */
    private val cipher = LocalPayloadCipher("route_queue")

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.rawQuery("PRAGMA secure_delete=ON", null).use { cursor ->
            if (!cursor.moveToFirst() || cursor.getInt(0) != 1) {
                throw IllegalStateException("secure_delete_not_enabled")
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) = createEncryptedSchema(db)

    /**
     * Only the upgrade from version 1 is handled. Any other version pair leaves the schema
     * unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion == 1 && newVersion >= 2) {
            migrateLegacyV1(db)
        }
    }

    /**
     * Samples are unique by idempotency_key and also by (session_id, local_sequence), so a
     * repeated insert for the same sequence is ignored rather than duplicated. Events are unique
     * by event_key, so each checkpoint key is recorded once. Each index matches the filter and
     * sort order used by samples() or events().
     */
    private fun createEncryptedSchema(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS samples (
                id TEXT PRIMARY KEY,
                session_id TEXT NOT NULL,
                local_sequence INTEGER NOT NULL,
                idempotency_key TEXT NOT NULL UNIQUE,
                payload BLOB,
                state TEXT NOT NULL DEFAULT 'READY',
                error_code TEXT,
                UNIQUE(session_id, local_sequence)
            )""",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS route_samples_ready " +
                "ON samples(session_id, state, local_sequence)",
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                session_id TEXT NOT NULL,
                event_key TEXT NOT NULL UNIQUE,
                idempotency_key TEXT NOT NULL,
                payload BLOB,
                state TEXT NOT NULL DEFAULT 'READY',
                error_code TEXT
            )""",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS route_events_ready ON events(state, id)")
    }

    /**
     * The old tables are renamed first so the new schema can reuse their names, and they are
     * dropped only after every row has been copied. SQLiteOpenHelper runs onUpgrade inside a
     * transaction, so an exception from insertOrThrow rolls back the whole migration.
     */
    private fun migrateLegacyV1(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE samples RENAME TO samples_legacy_v1")
        db.execSQL("ALTER TABLE events RENAME TO events_legacy_v1")
        createEncryptedSchema(db)
        db.query(
            "samples_legacy_v1",
            null,
            null,
            null,
            null,
            null,
            "local_sequence ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                migrateLegacySample(db, cursor)
            }
        }
        db.query("events_legacy_v1", null, null, null, null, null, "id ASC").use { cursor ->
            while (cursor.moveToNext()) {
                migrateLegacyEvent(db, cursor)
            }
        }
        db.execSQL("DROP TABLE samples_legacy_v1")
        db.execSQL("DROP TABLE events_legacy_v1")
    }

    /**
     * Keeps the legacy id, so the row key here matches the one samples() later builds from the
     * same id. If encryption fails, the row is stored as BLOCKED and the migration continues.
     */
    private fun migrateLegacySample(db: SQLiteDatabase, cursor: Cursor) {
        val id = cursor.string("id")
        val payload = JSONObject()
            .put("timestamp", cursor.string("recorded_at"))
            .put("latitude", cursor.double("latitude"))
            .put("longitude", cursor.double("longitude"))
        cursor.copyNullableLegacyNumber("accuracy", payload)
        cursor.copyNullableLegacyNumber("altitude", payload)
        cursor.copyNullableLegacyNumber("speed", payload)
        cursor.copyNullableLegacyNumber("bearing", payload)
        val values = ContentValues().apply {
            put("id", id)
            put("session_id", cursor.string("session_id"))
            put("local_sequence", cursor.int("local_sequence"))
            put("idempotency_key", cursor.string("idempotency_key"))
        }
        // A null legacy id makes !! throw, which aborts the migration.
        values.encryptOrBlock(sampleRowKey(id!!), payload.toString(), "LEGACY_MIGRATION_FAILED")
        db.insertOrThrow("samples", null, values)
    }

    private fun migrateLegacyEvent(db: SQLiteDatabase, cursor: Cursor) {
        // The legacy integer id is kept, so eventRowKey(id) matches the key events() uses when it
        // reads the row.
        val id = cursor.long("id")
        val key = cursor.string("event_key")
        val poiId = cursor.string("poi_id")
        // Strip the ":<poiId>" suffix from the event key to recover the session id.
        val sessionId = key!!.removeSuffix(":$poiId")
        val payload = JSONObject()
            .put("type", cursor.string("type"))
            .put("poiId", poiId)
            .put("timestamp", cursor.string("recorded_at"))
            .put("latitude", cursor.double("latitude"))
            .put("longitude", cursor.double("longitude"))
        cursor.copyNullableLegacyNumber("accuracy", payload)
        val values = ContentValues().apply {
            put("id", id)
            put("session_id", sessionId)
            put("event_key", key)
            put("idempotency_key", cursor.string("idempotency_key"))
        }
        values.encryptOrBlock(eventRowKey(id), payload.toString(), "LEGACY_MIGRATION_FAILED")
        db.insertOrThrow("events", null, values)
    }

    /**
     * Resets the sequence to 0. If rows from the session already exist, insert moves past them by
     * checking the table. apply() writes asynchronously.
     */
    fun begin(sessionId: String, profile: String, checkpoints: String) {
        prefs.edit()
            .putBoolean("active", true)
            .putBoolean("paused", false)
            .putString("session", sessionId)
            .putString("profile", profile)
            .putString("checkpoints", checkpoints)
            .putInt("sequence", 0)
            .apply()
    }

    /**
     * With nothing saved, this gives an inactive, unpaused state with no session, profile
     * "walking" and checkpoints "[]".
     */
    fun state(): TrackingState = TrackingState(
        prefs.getBoolean("active", false),
        prefs.getBoolean("paused", false),
        prefs.getString("session", null),
        prefs.getString("profile", "walking") ?: "walking",
        prefs.getString("checkpoints", "[]") ?: "[]",
    )

    fun setPaused(paused: Boolean) {
        prefs.edit().putBoolean("paused", paused).apply()
    }

    /**
     * If discard is false, the session's rows stay in the queue after the preferences are cleared,
     * and they can still be read through samples(sessionId) and events().
     */
    fun finish(discard: Boolean) {
        val sessionId = state().sessionId
        if (discard && sessionId != null) {
            deleteSession(sessionId)
        }
        prefs.edit().clear().apply()
    }

    /**
     * Returns true only when a count made after the commit finds no sample or event left for the
     * session.
     */
    fun deleteSession(sessionId: String): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("samples", "session_id = ?", arrayOf(sessionId))
            db.delete("events", "session_id = ?", arrayOf(sessionId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return countRows("samples", sessionId) == 0 && countRows("events", sessionId) == 0
    }

    /**
     * Returns the sequence it used, or -1 when no session is active. For example, a saved counter
     * of 3 and a stored maximum of 7 give sequence 8, and the counter is then saved as 9.
     */
    fun insert(location: Location): Int {
        val sessionId = state().sessionId ?: return -1
        // The counter is saved asynchronously and can lag the stored rows after a crash, so the
        // session's next free sequence is used when it is higher.
        val sequence = maxOf(
            prefs.getInt("sequence", 0),
            DatabaseUtils.longForQuery(
                readableDatabase,
                "SELECT COALESCE(MAX(local_sequence) + 1, 0) FROM samples WHERE session_id = ?",
                arrayOf(sessionId),
            ).toInt(),
        )
        val key = TrackingProfiles.sampleKey(sessionId, sequence)
        // A name-based UUID of the key, so the same session and sequence always give the same id
        // and the same row key.
        val id = UUID.nameUUIDFromBytes(key.toByteArray(Charsets.UTF_8)).toString()
        val payload = JSONObject()
            .put("timestamp", isoTimestamp(location.time))
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .putLocationNumber("accuracy", location.hasAccuracy(), location.accuracy.toDouble())
            .putLocationNumber("altitude", location.hasAltitude(), location.altitude)
            .putLocationNumber("speed", location.hasSpeed(), location.speed.toDouble())
            .putLocationNumber("bearing", location.hasBearing(), location.bearing.toDouble())
        val values = ContentValues().apply {
            put("id", id)
            put("session_id", sessionId)
            put("local_sequence", sequence)
            put("idempotency_key", key)
        }
        // If encryption fails, the row is still inserted, as BLOCKED, and it still uses up its
        // sequence.
        values.encryptOrBlock(sampleRowKey(id), payload.toString(), "ENCRYPTION_FAILED")
        // CONFLICT_IGNORE makes this return -1 when the sequence or key already exists. The
        // counter then stays where it is, but the sequence is still returned.
        if (writableDatabase.insertWithOnConflict(
                "samples",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE,
            ) >= 0
        ) {
            prefs.edit().putInt("sequence", sequence + 1).apply()
        }
        return sequence
    }

    /**
     * The row key needs the AUTOINCREMENT id, which only exists after the insert. The row is
     * therefore inserted as WRITING with no payload, then given its encrypted payload in the same
     * transaction. A second candidate with the same event key is ignored (rowId -1), so it gets no
     * update.
     */
    fun addCheckpointCandidate(poiId: String, location: Location) {
        val sessionId = state().sessionId ?: return
        val key = TrackingProfiles.checkpointKey(sessionId, poiId)
        val idempotencyKey = UUID.nameUUIDFromBytes(key.toByteArray(Charsets.UTF_8)).toString()
        val payload = JSONObject()
            .put("type", "checkpoint_candidate")
            .put("poiId", poiId)
            .put("timestamp", isoTimestamp(location.time))
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .putLocationNumber("accuracy", location.hasAccuracy(), location.accuracy.toDouble())
        val db = writableDatabase
        db.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("session_id", sessionId)
                put("event_key", key)
                put("idempotency_key", idempotencyKey)
                putNull("payload")
                put("state", STATE_WRITING)
            }
            val rowId = db.insertWithOnConflict(
                "events",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE,
            )
            if (rowId >= 0) {
                val encrypted = ContentValues()
                encrypted.encryptOrBlock(
                    eventRowKey(rowId),
                    payload.toString(),
                    "ENCRYPTION_FAILED",
                )
                // encryptOrBlock sets the state to READY or BLOCKED, so once this update commits
                // the row is no longer WRITING.
                db.update("events", encrypted, "id = ?", arrayOf(rowId.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns READY samples of one session, oldest sequence first. limit is clamped, so 0 becomes
     * 1 and 500 becomes 200. Rows whose payload cannot be opened are left out and marked BLOCKED.
     */
    fun samples(sessionId: String, limit: Int): JSONArray {
        val output = JSONArray()
        val mutations = mutableListOf<PendingMutation>()
        readableDatabase.query(
            "samples",
            null,
            "session_id = ? AND state = ?",
            arrayOf(sessionId, STATE_READY),
            null,
            null,
            "local_sequence ASC",
            limit.coerceIn(1, 200).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.string("id")!!
                val payload = openPayload(
                    "samples",
                    id,
                    sampleRowKey(id),
                    cursor,
                    mutations,
                )
                if (payload != null) {
                    output.put(
                        JSONObject().apply {
                            put("id", id)
                            put("sessionId", cursor.string("session_id"))
                            put("localSequence", cursor.int("local_sequence"))
                            put("idempotencyKey", cursor.string("idempotency_key"))
                            // Payload fields are merged last, so a payload key with the same name
                            // as a column field replaces that field.
                            merge(payload)
                        },
                    )
                }
            }
        }
        // Runs after the cursor is closed. The blocks and rotations from this batch are written in
        // one transaction.
        applyMutations(mutations)
        return output
    }

    /**
     * Deletes matching samples from any session and returns how many rows were removed. Keys that
     * match nothing are ignored.
     */
    fun acknowledge(keys: List<String>): Int {
        if (keys.isEmpty()) return 0
        val placeholders = keys.joinToString(",") { "?" }
        return writableDatabase.delete(
            "samples",
            "idempotency_key IN ($placeholders)",
            keys.toTypedArray(),
        )
    }

    /**
     * Counts READY samples across all sessions. WRITING rows are counted by neither this nor
     * blocked().
     */
    fun queued(): Int = countByState("samples", STATE_READY)

    fun blocked(): Int = countByState("samples", STATE_BLOCKED) + countByState("events", STATE_BLOCKED)

    /**
     * Returns up to 50 READY events from all sessions, lowest id first. Each entry carries its id
     * for acknowledgeEvents but no session id column.
     */
    fun events(): JSONArray {
        val output = JSONArray()
        val mutations = mutableListOf<PendingMutation>()
        readableDatabase.query(
            "events",
            null,
            "state = ?",
            arrayOf(STATE_READY),
            null,
            null,
            "id ASC",
            "50",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.long("id")
                val payload = openPayload(
                    "events",
                    id.toString(),
                    eventRowKey(id),
                    cursor,
                    mutations,
                )
                if (payload != null) {
                    output.put(
                        JSONObject().apply {
                            put("id", id)
                            put("idempotencyKey", cursor.string("idempotency_key"))
                            merge(payload)
                        },
                    )
                }
            }
        }
        applyMutations(mutations)
        return output
    }

    fun acknowledgeEvents(ids: List<Long>): Int {
        if (ids.isEmpty()) return 0
        val placeholders = ids.joinToString(",") { "?" }
        return writableDatabase.delete(
            "events",
            "id IN ($placeholders)",
            ids.map(Long::toString).toTypedArray(),
        )
    }

    /**
     * The exception is caught here, so the caller's insert or update still runs with a null
     * payload, state BLOCKED and the failure code. On success, any earlier error code is cleared.
     */
    private fun ContentValues.encryptOrBlock(
        rowKey: String,
        plaintext: String,
        failureCode: String,
    ) {
        try {
            put("payload", cipher.encrypt(rowKey, plaintext))
            put("state", STATE_READY)
            putNull("error_code")
        } catch (_: Exception) {
            putNull("payload")
            put("state", STATE_BLOCKED)
            put("error_code", failureCode)
            logBlocked(failureCode)
        }
    }

    /**
     * A null payload counts as corrupt. Any failure, including JSON parsing, adds a block mutation
     * and returns null. A rotated envelope from decryptAndRotate adds a mutation that replaces the
     * stored blob.
     */
    private fun openPayload(
        table: String,
        id: String,
        rowKey: String,
        cursor: Cursor,
        pending: MutableList<PendingMutation>,
    ): JSONObject? = try {
        val column = cursor.getColumnIndexOrThrow("payload")
        if (cursor.isNull(column)) {
            throw CorruptLocalPayloadException()
        }
        val opened = cipher.decryptAndRotate(rowKey, cursor.getBlob(column))
        opened.rotatedEnvelope?.let { envelope ->
            pending += PendingMutation.rotate(table, id, envelope)
        }
        JSONObject(opened.plaintext)
    } catch (error: Exception) {
        val code = localQueueFailureCode(error)
        pending += PendingMutation.block(table, id, code)
        logBlocked(code)
        null
    }

    /**
     * Each update matches by id as text. If any update throws, the transaction is not marked
     * successful, so none of the batch's updates are kept.
     */
    private fun applyMutations(mutations: List<PendingMutation>) {
        if (mutations.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            mutations.forEach { mutation ->
                db.update(
                    mutation.table,
                    mutation.values,
                    "id = ?",
                    arrayOf(mutation.id),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The table name is placed directly into the SQL. It only ever receives the fixed names
     * "samples" and "events".
     */
    private fun countRows(table: String, sessionId: String): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $table WHERE session_id = ?",
        arrayOf(sessionId),
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    private fun countByState(table: String, state: String): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $table WHERE state = ?",
        arrayOf(state),
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    private fun Cursor.string(column: String): String? =
        getString(getColumnIndexOrThrow(column))

    private fun Cursor.int(column: String): Int =
        getInt(getColumnIndexOrThrow(column))

    private fun Cursor.long(column: String): Long =
        getLong(getColumnIndexOrThrow(column))

    private fun Cursor.double(column: String): Double =
        getDouble(getColumnIndexOrThrow(column))

    /**
     * Keeps the key even when the legacy value is NULL, by writing JSONObject.NULL, which matches
     * how insert records a missing field.
     */
    private fun Cursor.copyNullableLegacyNumber(column: String, target: JSONObject) {
        val index = getColumnIndexOrThrow(column)
        target.put(column, if (isNull(index)) JSONObject.NULL else getDouble(index))
    }

    /**
     * The has* flag decides, because Location returns 0 for a field it does not have, and 0 must
     * not be sent as a real reading.
     */
    private fun JSONObject.putLocationNumber(key: String, present: Boolean, value: Double) =
        put(key, if (present) value else JSONObject.NULL)

    /**
     * Copies every payload key onto this object and overwrites any key that is already there.
     */
    private fun JSONObject.merge(payload: JSONObject) {
        val keys = payload.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, payload.get(key))
        }
    }

    /**
     * Formats in UTC with milliseconds and a literal Z. For example, epoch 0 gives
     * 1970-01-01T00:00:00.000Z. A new formatter is built on each call, so no SimpleDateFormat is
     * shared between threads.
     */
    private fun isoTimestamp(epochMs: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(epochMs))
    }

    /**
     * The prefixes keep a sample and an event with the same id text from sharing a row key.
     */
    private fun sampleRowKey(id: String): String = "sample:$id"
    private fun eventRowKey(id: Long): String = "event:$id"

    /**
     * Logs only the queue name and the failure code, never the payload or the location.
     */
    private fun logBlocked(code: String): Int =
        Log.w(LOG_TAG, "queue_record_blocked queue=route code=$code")

    /**
     * A row update that waits until the read cursor is closed. id is the row's primary key as
     * text.
     */
    private data class PendingMutation(
        val table: String,
        val id: String,
        val values: ContentValues,
    ) {
        companion object {
            /**
             * Marks the row BLOCKED with the failure code but leaves its payload untouched.
             */
            fun block(table: String, id: String, code: String): PendingMutation {
                val values = ContentValues().apply {
                    put("state", STATE_BLOCKED)
                    put("error_code", code)
                }
                return PendingMutation(table, id, values)
            }

            /**
             * Replaces the stored blob and clears the error code, and leaves the row's state as it
             * is.
             */
            fun rotate(table: String, id: String, payload: ByteArray): PendingMutation {
                val values = ContentValues().apply {
                    put("payload", payload)
                    putNull("error_code")
                }
                return PendingMutation(table, id, values)
            }
        }
    }

    /**
     * READY rows can be read and delivered, WRITING covers an event between its insert and its
     * encryption, and BLOCKED rows are kept but never returned.
     */
    private companion object {
        const val LOG_TAG = "PTMLocalQueue"

        const val DATABASE_NAME = "ptm_route_queue.db"
        const val DATABASE_VERSION = 2
        const val STATE_READY = "READY"
        const val STATE_WRITING = "WRITING"
        const val STATE_BLOCKED = "BLOCKED"
    }
}
