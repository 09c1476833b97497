/*
 * Checks the sealed payload format, the queues and the session vault against the keystore
 * installed in the constructor. Tests tamper with stored rows by opening the queue's database file
 * directly. They then check which rows pending returns, which rows are blocked and with which
 * code, and that older key versions are re-sealed on read.
 */
package com.soldefen.beta

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalPayloadTest {
    /**
     * Robolectric runs each test on a fresh instance, so every test starts from its own
     * application.
     */
    private val app = org.robolectric.RuntimeEnvironment.getApplication()

    init {
        // Installed before any cipher is built in the tests.
        AndroidKeyStoreStub.install()
    }

    /**
     * Opens the same file GlobalSosQueue uses, so tests can overwrite its rows.
     */
    private fun db(): SQLiteDatabase = app.openOrCreateDatabase("ptm_global_sos.db", 0, null)

    @Test
    fun envelopeBindsPurposeAndRowAndRefusesOtherFormats() {
        val cipher = LocalPayloadCipher("envelope-test")
        val sealed = cipher.encrypt("row-1", "{\"a\":1}")
        // A fresh seal is made under key version 1.
        assertEquals(1, LocalPayloadEnvelope.keyVersion(sealed))
        assertEquals("{\"a\":1}", cipher.decrypt("row-1", sealed))
        // The cipher picks a fresh IV each time.
        assertNotEquals(sealed.toList(), cipher.encrypt("row-1", "{\"a\":1}").toList())
        // The same bytes under another row key fail integrity, so ciphertext can't move between
        // rows.
        assertThrows(CorruptLocalPayloadException::class.java) { cipher.decrypt("row-2", sealed) }
        // The key comes from the same purpose's provider but the cipher's purpose differs, and
        // opening still fails, so the purpose is bound into the seal as well as the key.
        assertThrows(CorruptLocalPayloadException::class.java) { LocalPayloadCipher("other", AndroidKeyStorePayloadKeyProvider("envelope-test")).decrypt("row-1", sealed) }
        // Ten bytes is too short for the header, IV and 16-byte tag, so the envelope reads as
        // another format.
        assertThrows(UnsupportedLocalPayloadException::class.java) { cipher.decrypt("row-1", sealed.copyOf(10)) }
        assertThrows(UnsupportedLocalPayloadException::class.java) { cipher.decrypt("row-1", sealed.copyOf().also { it[0] = 9 }) }
        // A purpose whose key was never created fails with a missing key, so decrypt doesn't
        // create one.
        assertThrows(MissingLocalPayloadKeyException::class.java) { LocalPayloadCipher("never-used").decrypt("row-1", sealed) }
    }

    /**
     * Captured at 999, 998 and 997, so sos-3 is the oldest. The later sos-1 enqueue is ignored and
     * its payload stays {"n":1}.
     */
    @Test
    fun queueReturnsOldestFirstWithinLimitAndCountsAcknowledged() {
        val queue = GlobalSosQueue(app)
        (1..3).forEach { queue.enqueue("sos-$it", "{\"n\":$it}", 1_000L - it) }
        queue.enqueue("sos-1", "{\"n\":99}", 1L)
        assertEquals(listOf("sos-3", "sos-2"), queue.pending(2).map { it.id })
        // A limit of 0 is clamped to 1.
        assertEquals(listOf("sos-3"), queue.pending(0).map { it.id })
        assertEquals("{\"n\":1}", queue.pending(100).last().payload)
        // sos-1 and sos-2 are deleted; "unknown" matches no row and isn't counted.
        assertEquals(2, queue.acknowledge(listOf("sos-1", "sos-2", "unknown")))
        assertEquals(1, queue.count())
        assertEquals(0, queue.acknowledge(emptyList()))
    }

    @Test
    fun olderKeyVersionIsResealedOnRead() {
        val queue = GlobalSosQueue(app)
        queue.enqueue("old", "{}", 1L)
        // Sealed under key version 0 for the same row key, then written over the row's payload.
        val older = LocalPayloadCipher("sos-queue", AndroidKeyStorePayloadKeyProvider("sos-queue"), 0).encrypt("sos-queue:old", "{\"v\":0}")
        db().use { it.update("items", ContentValues().apply { put("payload", older) }, "id = ?", arrayOf("old")) }
        assertEquals("{\"v\":0}", queue.pending(10).single().payload)
        val stored = db().use { db -> db.rawQuery("SELECT payload FROM items", null).use { it.moveToFirst(); it.getBlob(0) } }
        // Reading re-sealed the row under version 1.
        assertEquals(1, LocalPayloadEnvelope.keyVersion(stored))
        // The re-sealed row still opens with the original content.
        assertEquals("{\"v\":0}", queue.pending(10).single().payload)
    }

    /**
     * The rows are captured at 0 to 4, so the ORDER BY below lists them in enqueue order.
     */
    @Test
    fun unreadableRowsAreBlockedWithTheirFailure() {
        val queue = MobilitySampleQueue(app)
        listOf("swapped", "altered", "marker", "keyless", "fine").forEachIndexed { index, id -> queue.enqueue(id, "{}", index.toLong()) }
        val mobility = app.openOrCreateDatabase("ptm_mobility_samples.db", 0, null)
        fun payload(id: String) = mobility.rawQuery("SELECT payload FROM items WHERE id = ?", arrayOf(id)).use { it.moveToFirst(); it.getBlob(0) }
        fun store(id: String, bytes: ByteArray) = mobility.update("items", ContentValues().apply { put("payload", bytes) }, "id = ?", arrayOf(id))
        // Takes fine's valid ciphertext, which is bound to another row key, so it fails integrity.
        store("swapped", payload("fine"))
        // Changing the last byte alters the tag, which also fails integrity.
        store("altered", payload("altered").also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        store("marker", payload("marker").also { it[0] = 7 })
        // Sealed under version 5, and the next line deletes that version's keystore entry, so the
        // row is expected to fail as KEY_MISSING.
        store("keyless", LocalPayloadCipher("mobility_sample_queue", AndroidKeyStorePayloadKeyProvider("mobility_sample_queue"), 5).encrypt("mobility_sample_queue:keyless", "{}"))
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("play_the_map_local_mobility_sample_queue_v5")
        assertEquals(listOf("fine"), queue.pending(10).map { it.id })
        // The second read returns the same, so blocked rows stay out of later reads.
        assertEquals(listOf("fine"), queue.pending(10).map { it.id })
        val codes = mobility.rawQuery("SELECT id, state, error_code FROM items ORDER BY captured_at", null).use {
            generateSequence { if (it.moveToNext()) "${it.getString(0)}=${it.getString(1)}:${it.getString(2)}" else null }.toList()
        }
        mobility.close()
        assertEquals(
            listOf(
                "swapped=BLOCKED:INTEGRITY_FAILED",
                "altered=BLOCKED:INTEGRITY_FAILED",
                "marker=BLOCKED:FORMAT_UNSUPPORTED",
                "keyless=BLOCKED:KEY_MISSING",
                "fine=READY:null",
            ),
            codes,
        )
        // Only the READY row is counted.
        assertEquals(1, queue.count())
    }

    @Test
    fun vaultKeepsTokensEncryptedAndClears() {
        val vault = SecureSessionVault(app)
        vault.set("secret-token", "device-1")
        val stored = app.getSharedPreferences("ptm_secure_session", 0).all.values.joinToString()
        // Neither plaintext token appears in any stored preference value.
        assertEquals(false, stored.contains("secret-token") || stored.contains("device-1"))
        // A new vault over the same preferences reads both tokens back.
        assertEquals(SecureSessionValue("secret-token", "device-1"), SecureSessionVault(app).get())
        vault.set("second", null)
        assertEquals(SecureSessionValue("second", null), vault.get())
        vault.clear()
        assertEquals(SecureSessionValue(null, null), vault.get())
    }
}
