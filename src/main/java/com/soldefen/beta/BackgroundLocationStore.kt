/*
 * Keeps geofence places and their entry events in a SQLite database, and keeps the on/off flag and
 * each place's last event time in SharedPreferences. replacePlaces marks every place inactive,
 * upserts up to 100 incoming places as active, then deletes inactive places that have no queued
 * events. addEvent records an entry only while enabled, for a stored place, and outside a
 * cooldown. pending exports the oldest events as JSON without removing them, and acknowledge
 * deletes them by id afterwards. clear wipes both tables and every preference.
 */
package com.soldefen.beta

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackgroundLocationStore(context: Context) : SQLiteOpenHelper(context,
        "ptm_background_location.db", null, 2) {
    /**
     * Holds the "enabled" flag and one "last:<poiId>" timestamp per place, so clear has to wipe
     * these as well as the tables.
     */
    private val prefs = context.getSharedPreferences("ptm_background_location", Context.MODE_PRIVATE)
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE places (
                poi_id TEXT PRIMARY KEY, name TEXT NOT NULL, municipality_slug TEXT NOT NULL,
                latitude REAL NOT NULL, longitude REAL NOT NULL, radius_m REAL NOT NULL,
                active INTEGER NOT NULL DEFAULT 1
            )""")
        db.execSQL("""CREATE TABLE events (
                id TEXT PRIMARY KEY, poi_id TEXT NOT NULL, recorded_at TEXT NOT NULL,
                latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy REAL,
                FOREIGN KEY(poi_id) REFERENCES places(poi_id) ON DELETE CASCADE
            )""")
    }
    /**
     * SQLite leaves foreign keys off on each connection unless enabled, so this is what makes ON
     * DELETE CASCADE work and rejects events whose poi_id has no place row.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases from version 1 lack the active column, and existing rows take DEFAULT 1, so
        // they start out active.
        if (oldVersion < 2) db.execSQL("ALTER TABLE places ADD COLUMN active INTEGER NOT NULL DEFAULT 1")
    }

    fun replacePlaces(items: List<PassivePlace>) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.execSQL("UPDATE places SET active = 0")
            // Only the first 100 items are stored; any place beyond that stays inactive from the
            // update above.
            for (place in items.take(100)) {
                val values = ContentValues().apply {
                    put("poi_id", place.poiId); put("name", place.name)
                    put("municipality_slug", place.municipalitySlug); put("latitude", place.latitude)
                    put("longitude", place.longitude); put("radius_m", place.radiusM.toDouble()); put("active", 1)
                }
                // Inserts the row only if poi_id is new; the update below then overwrites an
                // existing row in place instead of deleting it, which keeps the row and its
                // events.
                writableDatabase.insertWithOnConflict("places", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                writableDatabase.update("places", values, "poi_id = ?", arrayOf(place.poiId))
            }
            // Remove any newly inactive place without dropping evidence that is already awaiting upload.
            writableDatabase.execSQL("DELETE FROM places WHERE active = 0 AND poi_id NOT IN (SELECT DISTINCT poi_id FROM events)")
            // Without this mark, endTransaction rolls everything back, so an exception at any step
            // leaves the places table unchanged.
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }
    /**
     * With activeOnly it returns active rows only, capped at 100 and sorted by name; without it,
     * it also returns inactive places kept for pending events.
     */
    fun places(activeOnly: Boolean = true): List<PassivePlace> { val result = mutableListOf<PassivePlace>()
        val selection = if (activeOnly) "active = 1" else null
        readableDatabase.query("places", null, selection, null, null, null, "name ASC", if (activeOnly) "100" else null).use {
            while (it.moveToNext()) result += PassivePlace(it.getString(it.getColumnIndexOrThrow("poi_id")),
                it.getString(it.getColumnIndexOrThrow("name")), it.getString(it.getColumnIndexOrThrow("municipality_slug")),
                it.getDouble(it.getColumnIndexOrThrow("latitude")), it.getDouble(it.getColumnIndexOrThrow("longitude")), it.getFloat(it.getColumnIndexOrThrow("radius_m")))
        }
        return result
    }
    /**
     * Reads every row, active or not, and scans them in memory, so a place dropped from the list
     * but kept for its events still counts here.
     */
    fun place(poiId: String): PassivePlace? = places(activeOnly = false).firstOrNull { it.poiId == poiId }
    fun setEnabled(enabled: Boolean) = prefs.edit().putBoolean("enabled", enabled).apply()
    fun enabled() = prefs.getBoolean("enabled", false)
    /**
     * Returns the new event id, or null when disabled, for an unknown place, inside the cooldown
     * or when the insert fails. The default of 21,600,000 ms is six hours: with the last event at
     * 10:00, a fix at 15:00 (5 h later) is skipped and one at 16:00 is stored.
     */
    fun addEvent(poiId: String, location: Location, cooldownMs: Long = 21_600_000L): String? {
        if (!enabled() || place(poiId) == null) return null
        val key = "last:$poiId"; val last = prefs.getLong(key, 0L)
        // The missing-key default of 0 lets the first event through; a fix older than the stored
        // time gives a negative gap and is skipped too.
        if (location.time - last < cooldownMs) return null
        val id = UUID.randomUUID().toString()
        // The fixed-width UTC timestamp with milliseconds makes the string order used by pending
        // match time order.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val values = ContentValues().apply { put("id", id); put("poi_id", poiId); put("recorded_at", formatter.format(Date(location.time))); put("latitude", location.latitude); put("longitude", location.longitude); if (location.hasAccuracy()) put("accuracy", location.accuracy.toDouble()) }
        // The insert returns -1 when the row is ignored or fails, and the cooldown time is only
        // saved after a successful insert.
        if (writableDatabase.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_IGNORE) < 0) return null
        prefs.edit().putLong(key, location.time).apply(); return id
    }
    /**
     * Returns up to limit events, oldest first, each tagged as an ENTER transition; accuracyMeters
     * is left out when accuracy was NULL, and rows stay until acknowledged.
     */
    fun pending(limit: Int = 50): JSONArray = JSONArray().also { out ->
        readableDatabase.query("events", null, null, null, null, null, "recorded_at ASC", limit.toString()).use { while (it.moveToNext()) out.put(JSONObject().apply { put("id", it.getString(it.getColumnIndexOrThrow("id"))); put("poiId", it.getString(it.getColumnIndexOrThrow("poi_id"))); put("transition", "ENTER"); put("timestamp", it.getString(it.getColumnIndexOrThrow("recorded_at"))); put("latitude", it.getDouble(it.getColumnIndexOrThrow("latitude"))); put("longitude", it.getDouble(it.getColumnIndexOrThrow("longitude"))); val i = it.getColumnIndexOrThrow("accuracy"); if (!it.isNull(i)) put("accuracyMeters", it.getDouble(i)) }) }
    }
    fun acknowledge(ids: List<String>) { if (ids.isEmpty()) return
        // For three ids this builds "?,?,?"; the early return avoids "IN ()", which SQLite
        // rejects. Ids that no longer exist are simply not matched.
        val args = Array(ids.size) { "?" }.joinToString(",")
        writableDatabase.delete("events", "id IN ($args)", ids.toTypedArray())
    }
    fun clear() {
        writableDatabase.delete("events", null, null)
        writableDatabase.delete("places", null, null)
        // Removing the enabled key makes enabled() fall back to false and resets every cooldown.
        prefs.edit().clear().apply()
    }
}
