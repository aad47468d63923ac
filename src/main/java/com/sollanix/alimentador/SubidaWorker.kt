package com.sollanix.alimentador

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sube UN archivo al productor, por pedazos de 8 MB para que no pese un
 * gigabyte en la RAM del teléfono. Corre en primer plano con su propia
 * notificación de progreso, así Android no lo mata y cada subida es visible
 * sola.
 *
 * Si la conexión se corta a la mitad, reintenta y continúa desde el último
 * pedazo que el productor confirmó (lo guarda en preferencias).
 */
class SubidaWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        const val PEDAZO = 8 * 1024 * 1024 // 8 MB por pedazo
        const val CANAL = "subidas"
        private val http = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        fun crearCanal(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CANAL, "Subidas", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    private val id = inputData.getString("id") ?: "x"
    private val nombre = inputData.getString("nombre") ?: "video"
    private val notifId = id.hashCode() // una notificación por subida
    private val prefs = ctx.getSharedPreferences("subidas", Context.MODE_PRIVATE)

    private fun notificacion(texto: String, avance: Int?, terminado: Boolean = false): Notification {
        crearCanal(applicationContext)
        val abrir = PendingIntent.getActivity(
            applicationContext, 0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val b = NotificationCompat.Builder(applicationContext, CANAL)
            .setSmallIcon(
                if (terminado) android.R.drawable.stat_sys_upload_done
                else android.R.drawable.stat_sys_upload
            )
            .setContentTitle(nombre)
            .setContentText(texto)
            .setContentIntent(abrir)
            .setOnlyAlertOnce(true)
            .setOngoing(!terminado)
            .setAutoCancel(terminado)
        // A negative value shows an indeterminate bar.
        if (avance != null) b.setProgress(100, avance, avance < 0)
        return b.build()
    }

    private fun primerPlano(texto: String, avance: Int?): ForegroundInfo {
        val n = notificacion(texto, avance)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // From API 29 the foreground work declares the data-sync type.
            ForegroundInfo(notifId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(notifId, n)
    }

    override suspend fun getForegroundInfo(): ForegroundInfo =
        primerPlano("Preparando…", -1)

    private fun avisar(fase: String, p: Int) {
        setProgressAsync(workDataOf("fase" to fase, "p" to p))
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        try {
            nm.notify(notifId, notificacion("$fase $p%", p, terminado = false))
        } catch (_: SecurityException) { }
    }

    private fun terminar(texto: String) {
        try {
            applicationContext.getSystemService(NotificationManager::class.java)
                .notify(notifId + 1, notificacion(texto, null, terminado = true))
        } catch (_: SecurityException) { }
    }

    private fun limpiar(vararg archivos: File) {
        archivos.forEach { it.delete() }
        prefs.edit().remove("$id:n").remove("$id:comprimido").apply()
    }

    private fun fallar(motivo: String): Result {
        terminar("No se pudo enviar: $motivo")
        // Returns success so WorkManager does not retry a lost cause. The reason travels in the
        // output data under "error".
        return Result.success(workDataOf("error" to motivo))
    }

    override suspend fun doWork(): Result {
        val cfg = Config.leer(applicationContext) ?: return fallar("la app no está configurada")
        val ruta = inputData.getString("archivo") ?: return fallar("falta el archivo")
        val original = File(ruta)
        val lista = if (inputData.getString("lista") == "broll") "broll" else "pase"
        val tipo = inputData.getString("tipo") ?: ""
        if (!original.exists()) return fallar("el archivo ya no está en el teléfono")

        // If the worker cannot enter the foreground, the upload still goes ahead in the
        // background.
        try { setForeground(primerPlano("Preparando…", -1)) } catch (_: Exception) {}

        // Comprimir a 720p antes de subir. El resultado se guarda junto al
        // original así, si la conexión se corta a la mitad, no hay que volver
        // a comprimir.
        val destinoComprimido = File(original.parentFile, "$id-720p.mp4")
        val enVideo = tipo.startsWith("video") ||
            original.name.lowercase(Locale.ROOT).run {
                endsWith(".mp4") || endsWith(".mov") || endsWith(".3gp") || endsWith(".mkv") || endsWith(".webm")
            }
        // Reused only when the flag is set and the compressed file still exists. The flag alone is
        // not enough.
        val yaListo = enVideo && prefs.getBoolean("$id:comprimido", false) &&
            destinoComprimido.exists()

        val archivo = when {
            yaListo -> destinoComprimido
            enVideo && cfg.comprimir && Compresor.conviene(original) -> {
                avisar("Comprimiendo", 0)
                val ok = Compresor.comprimir(applicationContext, original, destinoComprimido) { p ->
                    avisar("Comprimiendo", p)
                }
                if (ok) {
                    prefs.edit().putBoolean("$id:comprimido", true).apply()
                    destinoComprimido
                } else {
                    destinoComprimido.delete() // resultado a medias que no sirve
                    original
                }
            }
            else -> original
        }

        // Antepone al nombre el nombre de la configuración.
        var nombreFinal = "[${cfg.nombre}] $nombre"
        // Si se sube el comprimido (.mp4), el nombre también termina en .mp4.
        if (archivo == destinoComprimido && !nombreFinal.lowercase(Locale.ROOT).endsWith(".mp4")) {
            // "[A] clip.mov" becomes "[A] clip.mp4". A name with no dot keeps its full text and
            // gets ".mp4" added.
            nombreFinal = nombreFinal.substringBeforeLast('.') + ".mp4"
        }

        val largo = archivo.length()
        // Number of pieces by ceiling division: a 20 MB file gives (20 + 8 - 1) / 8 = 3 pieces. An
        // empty file gives 0, raised to 1, so one empty piece is still sent.
        val total = ((largo + PEDAZO - 1) / PEDAZO).toInt().coerceAtLeast(1)
        // Retoma donde se quedó.
        var n = prefs.getInt("$id:n", 0).coerceIn(0, total - 1)

        val enc: (String) -> String = { URLEncoder.encode(it, "UTF-8") }

        fun urlParte(i: Int): String =
            cfg.base + "api/alimentador/subida_parte" +
                "?id=" + id + "&n=" + i + "&total=" + total +
                "&lista=" + lista + "&nombre=" + enc(nombreFinal) +
                "&s=" + enc(cfg.codigo)

        // Integer percent: 1 of 3 pieces shows 33.
        avisar("Subiendo", (n * 100L / total).toInt())
        val buffer = ByteArray(PEDAZO)

        while (n < total) {
            // Earlier confirmed pieces are already saved, so the retried run resumes from piece n.
            if (isStopped) return Result.retry()

            // Leer SOLO el pedazo n del archivo: nada de 1 GB en memoria.
            val leidos: Int
            RandomAccessFile(archivo, "r").use { raf ->
                raf.seek(n.toLong() * PEDAZO)
                // Only the last piece is shorter. For a 20 MB file, piece 2 starts at 16 MB and
                // reads 4 MB.
                val aLeer = minOf(PEDAZO.toLong(), largo - n.toLong() * PEDAZO).toInt()
                var acum = 0
                while (acum < aLeer) {
                    val r = raf.read(buffer, acum, aLeer - acum)
                    if (r < 0) break
                    acum += r
                }
                leidos = acum
            }

            // The buffer is reused for every piece, so the body takes its own copy of exactly the
            // bytes read. The same body is sent again on each attempt.
            val cuerpo = buffer.copyOf(leidos).toRequestBody("application/octet-stream".toMediaType())
            var ok = false
            var fatal = 0
            // Hasta 3 intentos por pedazo con pausa creciente.
            for (intento in 0 until 3) {
                try {
                    val req = Request.Builder().url(urlParte(n)).post(cuerpo).build()
                    http.newCall(req).execute().use { r ->
                        when (r.code) {
                            200 -> { ok = true }
                            403 -> { fatal = 403 }   // inválido: reintentar no lo arregla
                            409 -> { fatal = 409 }   // el productor pide reiniciar
                        }
                    }
                } catch (e: IOException) {
                    // cortón de señal: se reintenta
                }
                // Codes other than 200, 403 and 409 count as a failed attempt, just like a dropped
                // connection.
                if (ok || fatal != 0) break
                avisar("Sin señal, reintentando…", (n * 100L / total).toInt())
                // Waits 3, 6 and 9 s. The last wait also runs after the third failure, before
                // giving up on this run.
                delay(3000L * (intento + 1))
            }

            when {
                ok -> {
                    // The index is saved only after the producer answers 200, so a resume never
                    // skips an unconfirmed piece.
                    n++
                    prefs.edit().putInt("$id:n", n).apply()
                    avisar("Subiendo", (n * 100L / total).toInt())
                }
                fatal == 403 -> {
                    // On 403 the original file is deleted too, not just the compressed copy.
                    limpiar(original, destinoComprimido)
                    return fallar("el enlace ya no es válido. Pide uno nuevo a la producción")
                }
                fatal == 409 -> {
                    // Volver a empezar desde el primer pedazo.
                    n = 0
                    prefs.edit().putInt("$id:n", 0).apply()
                }
                else -> return Result.retry()
            }
        }

        // Listo. Se borran TODOS los temporales (original, comprimido y el
        // registro de avance): no se vuelven a usar y solo comían espacio.
        limpiar(original, destinoComprimido)
        terminar("✓ Enviado a ${FormularioEnvio.nombreLista(lista)}")
        return Result.success(workDataOf("ok" to true))
    }
}
