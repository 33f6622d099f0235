/*
 * Copies one business's rows between the local SQLite database and JSON snapshots, and keeps
 * checksummed file copies for recovery. export reads every table in CLOUD_TABLES for the
 * organization linked to a workspace. apply checks a server response, replaces that organization's
 * rows in one transaction and records the revision in cloud_cache_meta. It then rotates the
 * response into up to three pulse files, which restore replays newest first. All files live under
 * a per-workspace directory named by the hash of the workspace id.
 */
package com.quameria.businessstarter.sync

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import com.quameria.businessstarter.data.SqliteBusinessRepository
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * export and insertion use this order as listed, and deletion uses it reversed.
 */
val CLOUD_TABLES = listOf(
    "organizations",
    "capabilities",
    "items",
    "customers",
    "suppliers",
    "sales",
    "sale_lines",
    "recipe_components",
    "payments",
    "purchases",
    "purchase_lines",
    "expenses",
    "receivables",
    "payables",
    "cash_sessions",
    "cash_movements",
    "inventory_movements",
    "production_batches",
    "ledger_entries",
    "outbox",
    "team_members",
    "audit_events",
    "inventory_operations",
    "inventory_operation_lines",
    "incoming_stock",
    "inventory_requests",
    "sale_stock_requirements",
)

/**
 * Always gives 64 lowercase hex characters, the form that photoFile and photoMap require.
 */
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
        "%02x".format(it)
    }

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

fun JSONObject.keysSet(): Set<String> =
    keys().asSequence().toSet()

/** Top-level form of [JSONArray.objects] that the inventory code calls. */
@JvmName("objectList")
fun objects(array: JSONArray): List<JSONObject> = array.objects()

class CloudReplica(private val context: Context, private val local: SqliteBusinessRepository) {
    // Creates the metadata table on every access, so no setup call is needed before metadata or
    // heartbeat.
    private fun db(): SQLiteDatabase {
        val db = local.syncDatabase
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_cache_meta(workspace_id TEXT PRIMARY KEY,revision INTEGER NOT NULL,pulse_at INTEGER NOT NULL)")
        return db
    }

    // Created on each call. noBackupFilesDir keeps these copies out of Android auto backup.
    fun directory(workspace: String): File =
        File(context.noBackupFilesDir, "cloud_replica/${sha256(workspace.toByteArray())}").apply { mkdirs() }

    // Returns revision to pulse_at from the last heartbeat, or null if this workspace was never
    // recorded.
    fun metadata(workspace: String): Pair<Long, Long>? = db().rawQuery(
        "SELECT revision,pulse_at FROM cloud_cache_meta WHERE workspace_id=?", arrayOf(workspace)
    ).use { if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null }

    // Returns null when no local organization carries this cloud_workspace_id. Every listed table
    // becomes a key, even with no rows, which apply requires.
    suspend fun export(workspace: String): JSONObject? = withContext(Dispatchers.IO) {
        val db = db()
        db.beginTransaction()
        try {
            val organization = db.rawQuery("SELECT id FROM organizations WHERE cloud_workspace_id=?", arrayOf(workspace)).use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: return@withContext null
            JSONObject().apply {
                CLOUD_TABLES.forEach { table ->
                    val column = if (table == "organizations") "id" else "organization_id"
                    val rows = JSONArray()
                    db.rawQuery("SELECT * FROM $table WHERE $column=?", arrayOf(organization)).use { cursor ->
                        while (cursor.moveToNext()) rows.put(JSONObject().apply {
                            cursor.columnNames.forEachIndexed { index, name ->
                                put(name, when (cursor.getType(index)) {
                                    Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                                    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                    Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                                    else -> error("La base contiene un tipo no admitido para sincronizar.")
                                })
                            }
                        })
                    }
                    put(table, rows)
                }
            }.also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    // True when any table outside the five excluded ones has a row. It throws JSONException if a
    // listed table key is missing.
    fun hasBusinessData(t: JSONObject): Boolean = CLOUD_TABLES.filterNot {
        it in setOf("organizations", "capabilities", "audit_events", "outbox", "inventory_requests")
    }.any { t.getJSONArray(it).length() > 0 }

    fun atomicWrite(file: File, data: ByteArray) {
        file.parentFile?.mkdirs()
        // On any error, failWrite discards the partial copy, so the previous file survives, and
        // the error is rethrown.
        AtomicFile(file).run { val output = startWrite(); try { output.write(data); finishWrite(output) } catch (t: Throwable) { failWrite(output); throw t } }
    }

    fun saveEnvelope(file: File, payload: JSONObject) {
        val body = payload.toString()
        // The checksum covers the payload's serialized text, which readEnvelope hashes again
        // before parsing.
        atomicWrite(file, JSONObject().put("checksum", sha256(body.toByteArray())).put("payload", body).toString().toByteArray())
    }

    // Returns null for a missing file, unparsable JSON, a missing key or a checksum mismatch,
    // because runCatching absorbs each of those failures.
    fun readEnvelope(file: File): JSONObject? = runCatching {
        val outer = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
        val body = outer.getString("payload")
        check(sha256(body.toByteArray()) == outer.getString("checksum"))
        JSONObject(body)
    }.getOrNull()

    fun pending(workspace: String, actor: String): File =
        File(directory(workspace), "pending-${sha256(actor.toByteArray())}.json")

    fun archiveLegacy(workspace: String, tables: JSONObject) {
        val target = File(directory(workspace), "legacy-before-cloud.json")
        // Written only once; later calls keep the first archived copy.
        if (!target.exists()) saveEnvelope(target, JSONObject().put("workspace_id", workspace).put("tables", tables))
    }

    // CONFLICT_REPLACE keeps one row per workspace and overwrites its revision and pulse.
    fun heartbeat(workspace: String, revision: Long, pulse: Long) { db().insertWithOnConflict("cloud_cache_meta", null, ContentValues().apply {
        put("workspace_id", workspace); put("revision", revision); put("pulse_at", pulse)
    }, SQLiteDatabase.CONFLICT_REPLACE) }

    suspend fun apply(response: JSONObject, photos: Map<String, String> = emptyMap(), backup: Boolean = true): Unit = withContext(Dispatchers.IO) {
        // Protocol 2 must describe a complete snapshot of this organization, and a missing
        // complete flag counts as false. Any protocol other than 1 or 2 is rejected, and every
        // check here runs before the database is touched.
        if (response.getInt("protocol") == 2) response.getJSONObject("snapshot_scope").run {
            check(getString("kind") == "ORGANIZATION" && getString("id") == response.getString("workspace_id") && optBoolean("complete")) {
                "La descarga parcial no puede reemplazar la copia completa del negocio."
            }
        } else check(response.getInt("protocol") == 1) { "Actualizá la app para leer esta versión de la nube." }
        val workspace = response.getString("workspace_id"); val revision = response.getLong("revision")
        val pulse = response.getLong("server_time_ms"); val t = response.getJSONObject("tables")
        // Extra table keys are ignored, but a missing one stops the apply before anything is
        // deleted.
        check(t.keysSet().containsAll(CLOUD_TABLES)) { "La copia llegó incompleta. Se conserva la anterior." }
        t.getJSONArray("organizations").apply {
            // There must be exactly one organization row, and both its id and its
            // cloud_workspace_id must equal the workspace.
            check(length() == 1 && getJSONObject(0).getString("id") == workspace && getJSONObject(0).getString("cloud_workspace_id") == workspace) {
                "El pulso pertenece a otro negocio."
            }
        }
        db().apply {
            beginTransaction()
            try {
                // The old local id may differ from the workspace. All of its rows are deleted, and
                // nothing is deleted if no organization matches.
                rawQuery("SELECT id FROM organizations WHERE cloud_workspace_id=?", arrayOf(workspace)).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                    ?.let { oldId -> CLOUD_TABLES.reversed().forEach { delete(it, "${if (it == "organizations") "id" else "organization_id"}=?", arrayOf(oldId)) } }
                // Any failed check, unsupported value or insert error in this loop also rolls back
                // the deletes, because the transaction is never marked successful.
                CLOUD_TABLES.forEach { table ->
                    // Columnas de la tabla local; cada fila debe traerlas todas y solo esas se insertan.
                    val columns = rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                        buildSet { while (cursor.moveToNext()) add(cursor.getString(1)) }
                    }
                    // Every local column must appear in the row, or the whole apply fails.
                    t.getJSONArray(table).objects().forEach { row ->
                        check(row.keysSet().containsAll(columns)) {
                            "El esquema recibido no coincide; se conserva la copia anterior."
                        }
                        // Copied so that rewriting photo paths leaves response unchanged, and the
                        // backup saved later still holds the cloud references.
                        val incoming = JSONObject(row.toString())
                        check(table == "organizations" || incoming.getString("organization_id") == workspace) {
                            "Se bloqueó información de otro negocio."
                        }
                        if (table == "items") {
                            val details = JSONObject(incoming.getString("details_json"))
                            val cloudPath = details.optString("photoPath")
                            // The path is replaced only when photoMap matched it to a verified
                            // local file.
                            photos[cloudPath]?.let { details.put("photoPath", it) }
                            incoming.put("details_json", details.toString())
                        }
                        val values = ContentValues()
                        // Keys that are not local columns are skipped. Booleans, doubles and
                        // nested JSON reach error() and abort the apply.
                        incoming.keys().asSequence().filter { it in columns }.forEach { key ->
                            when (val value = incoming.get(key)) {
                                JSONObject.NULL -> values.putNull(key)
                                is String -> values.put(key, value)
                                is Int -> values.put(key, value)
                                is Long -> values.put(key, value)
                                else -> error("Tipo de dato no admitido.")
                            }
                        }
                        // Throws on a constraint violation such as a duplicate key, which rolls
                        // everything back.
                        insertOrThrow(table, null, values)
                    }
                }
                // Written before the transaction is marked successful, so it is discarded along
                // with the rows on any failure.
                heartbeat(workspace, revision, pulse)
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
        // Runs only after the commit, and slot 0 is the newest. A new revision shifts slot 1 to 2
        // and slot 0 to 1. For example, slots holding 7, 6 and 5 become 8, 7 and 6 when revision 8
        // arrives.
        if (backup) directory(workspace).let { directory ->
            val current = File(directory, "pulse-0.json")
            val currentEnvelope = readEnvelope(current)
            if (currentEnvelope == null || currentEnvelope.optLong("revision") != revision) {
                readEnvelope(File(directory, "pulse-1.json"))?.let { saveEnvelope(File(directory, "pulse-2.json"), it) }
                currentEnvelope?.let { saveEnvelope(File(directory, "pulse-1.json"), it) }
            }
            saveEnvelope(current, response)
        }
    }

    // Tries slots 0, 1 and 2 in order and skips unreadable or foreign snapshots. A failed apply
    // rolls back and the next older slot is tried. backup=false stops the slots from rotating
    // while they are being read.
    suspend fun restore(workspace: String): Boolean {
        for (slot in 0 until 3) {
            val snapshot = readEnvelope(File(directory(workspace), "pulse-$slot.json")) ?: continue
            if (snapshot.optString("workspace_id") != workspace) continue
            val photos = photoMap(workspace, snapshot)
            if (runCatching { apply(snapshot, photos, backup = false) }.isSuccess) return true
        }
        return false
    }

    fun photoFile(workspace: String, hash: String): File {
        // Anything other than 64 lowercase hex characters throws IllegalStateException.
        check(hash.matches(Regex("[a-f0-9]{64}")))
        return File(directory(workspace), "photos/$hash.jpg")
    }

    // Maps a cloud:<hash> reference to a local path only when that file exists and its content
    // hashes to the same value. An item without details_json throws.
    fun photoMap(workspace: String, response: JSONObject): Map<String, String> = buildMap {
        response.optJSONObject("tables")?.optJSONArray("items")?.objects()?.forEach { item ->
            val details = JSONObject(item.getString("details_json"))
            val reference = details.optString("photoPath")
            if (reference.matches(Regex("cloud:[a-f0-9]{64}"))) {
                val hash = reference.removePrefix("cloud:")
                val local = photoFile(workspace, hash)
                if (local.exists() && sha256(local.readBytes()) == hash) put(reference, local.absolutePath)
            }
        }
    }

}
