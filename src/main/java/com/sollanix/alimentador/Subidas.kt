package com.sollanix.alimentador

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copia lo compartido a una carpeta propia y encola un SubidaWorker por archivo. */
object Subidas {

    /** Nombre del archivo según quien lo comparte. */
    fun nombreDe(ctx: Context, uri: Uri): String =
        runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "archivo"

    /** Devuelve cuántas subidas quedaron en cola; lo que no se puede leer se salta. */
    suspend fun preparar(
        ctx: Context, uris: List<Uri>, lista: String, nombres: List<String>,
        avance: (cual: Int, de: Int) -> Unit = { _, _ -> },
    ): Int {
        val carpeta = File(ctx.filesDir, "subidas").apply { mkdirs() }
        var n = 0
        for ((i, uri) in uris.withIndex()) {
            withContext(Dispatchers.Main) { avance(i + 1, uris.size) }
            val id = UUID.randomUUID().toString()
            val original = nombreDe(ctx, uri)
            // SubidaWorker borra la copia al terminar y escribe el 720p junto a ella.
            val copia = File(carpeta, "$id-$original")
            val leido = withContext(Dispatchers.IO) {
                try {
                    ctx.contentResolver.openInputStream(uri)!!.use { ins -> copia.outputStream().use { ins.copyTo(it) } }
                    true
                } catch (_: Exception) { copia.delete(); false }
            }
            if (!leido) continue
            val datos = workDataOf(
                "id" to id,
                "nombre" to (nombres.getOrNull(i)?.trim()?.ifBlank { null } ?: original),
                "archivo" to copia.absolutePath,
                "lista" to lista,
                "tipo" to (ctx.contentResolver.getType(uri) ?: ""),
            )
            WorkManager.getInstance(ctx).enqueue(
                OneTimeWorkRequest.Builder(SubidaWorker::class.java).setInputData(datos).addTag("subida")
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            )
            n++
        }
        return n
    }
}
