package com.quameria.businessstarter.sync

import android.content.Context
import android.util.Base64
import com.quameria.businessstarter.data.BusinessRepository
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file shows part 4 of 11 of the class CloudBusinessRepository. This part holds the
// logic that uploads a local photo to the cloud, pulls photos referenced by a sync pulse
// back to local storage, and accepts an incoming sync pulse and publishes its status.
// Members used here but declared in other parts:
//   private fun checkIdentity(w: String, actor: String, epoch: Long)
//   private suspend fun api(method: String, path: String, body: JSONObject? = null): JSONObject
//   private fun payload(vararg fields: Pair<String, Any>): JSONObject
class CloudBusinessRepository(
    private val context: Context,
    private val replica: CloudReplica,
    private val status: MutableStateFlow<CloudSyncStatus>,
) : BusinessRepository {
    private suspend fun photoUpload(w: String, path: String): String {
        if (path.isBlank()) return ""
        // A path already in "cloud:" plus 64 hex form has been uploaded, so it is returned
        // unchanged instead of being uploaded again.
        if (path.matches(Regex("cloud:[a-f0-9]{64}"))) return path
        // Canonicalizing resolves ".." and symlinks before the prefix check. The trailing
        // separator stops a sibling such as "files2" from matching "files".
        val source = File(path).canonicalFile
        val internal =
            source.path.startsWith("${context.filesDir.canonicalPath}${File.separator}") ||
                source.path.startsWith("${context.noBackupFilesDir.canonicalPath}${File.separator}")
        if (!internal) {
            error("La foto no pertenece al almacenamiento privado de la app.")
        }
        if (!source.exists()) {
            error("No se encontró la foto local; elegila de nuevo.")
        }
        // The 2 MiB limit (2,097,152 bytes) is checked before the whole file is read into memory.
        if (source.length() > 2 * 1024 * 1024) {
            error("La foto es demasiado grande.")
        }
        val bytes = withContext(Dispatchers.IO) { source.readBytes() }
        val hash = bytes.sha256()
        val response =
            api(
                "POST",
                "media",
                payload(
                    "workspace_id" to w,
                    "sha256" to hash,
                    "data" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                ),
            )
        // The server must echo the same hash before the local copy is stored under it.
        if (response.getString("sha256") != hash) error("Check failed.")
        replica.atomicWrite(replica.photoFile(w, hash), bytes)
        return "cloud:$hash"
    }

    private suspend fun localize(
        w: String,
        response: JSONObject,
    ): Map<String, String> {
        val existing = replica.photoMap(w, response).toMutableMap()
        val needed =
            response.optJSONObject("tables")?.optJSONArray("items")?.objects()
                ?.map { item -> JSONObject(item.getString("details_json")).optString("photoPath") }
                ?.filter { it.matches(Regex("cloud:[a-f0-9]{64}")) }
                ?.distinct()
                ?.filterNot(existing::containsKey) ?: emptyList()
        needed.forEach { reference ->
            val hash = reference.removePrefix("cloud:")
            val media =
                api(
                    "GET",
                    "media/$hash?workspace_id=$w",
                )
            val bytes = Base64.decode(media.getString("data"), Base64.DEFAULT)
            // A hash mismatch throws and aborts the whole localize call, so accept falls back to
            // the known photo map.
            if (bytes.sha256() != hash) error("La foto llegó incompleta. Se conserva el último pulso.")
            val target = replica.photoFile(w, hash)
            replica.atomicWrite(target, bytes)
            existing[reference] = target.absolutePath
        }
        return existing
    }

    private suspend fun accept(
        response: JSONObject,
        w: String,
        actor: String,
        epoch: Long,
    ) {
        if (response.getString("workspace_id") != w || response.getInt("protocol") !in 1..2) {
            error("Se rechazó un pulso de otro negocio o versión.")
        }
        when {
            response.optBoolean("unchanged") -> {
                checkIdentity(w, actor, epoch)
                replica.heartbeat(
                    w = w,
                    revision = response.getLong("revision"),
                    serverMs = response.getLong("server_time_ms"),
                )
            }
            response.optBoolean("initialized") -> {
                // Fall back to the photos already known locally when downloading fails
                val photos =
                    try {
                        localize(w, response)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the fallback below does not swallow it.
                        throw e
                    } catch (e: Exception) {
                        replica.photoMap(w, response)
                    }
                // The identity is checked after the suspending downloads, just before the replica
                // is changed.
                checkIdentity(w, actor, epoch)
                replica.apply(
                    response = response,
                    photos = photos,
                )
            }
        }
        val meta = replica.metadata(w)
        // org.json's optString gives the text "null" for a JSON null, so that value counts as no
        // warning.
        val warning = response.optString("warning").takeIf { it.isNotBlank() && it != "null" }
        status.value =
            CloudSyncStatus(
                state = if (warning == null) "SYNCED" else "REVIEW",
                revision = meta?.first ?: -1L,
                serverTimeMs = meta?.second ?: 0L,
                message = warning ?: "Nube y copia local actualizadas",
            )
    }
}
