package com.sollanix.alimentador

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object Actualizar {

    private const val INFO = "https://emisora-demo.example/recursos/app/version.json"
    private const val APK = "https://emisora-demo.example/recursos/app/EmisoraDemo.apk"
    // Dirección de version.json: INFO salvo que una prueba o un arranque local la cambien.
    internal var direccionInfo = INFO
    private const val TRABAJO = "actualizar-app"
    private const val CANAL = "actualizar"
    // The daily run and the one at start may come at once: only one checks, downloads and installs.
    private val revisando = Mutex()
    const val ACCION_INSTALAR = "com.sollanix.alimentador.INSTALAR_ACTUALIZACION"

    // true solo con la app a la vista: entonces, sin permiso para instalar, se abren los ajustes
    // directamente en vez de dejar un aviso.
    @Volatile
    var aLaVista = false

    // Una vez al día, solo con red ilimitada (wifi). Y una corrida de inmediato al arrancar.
    fun programar(ctx: Context) {
        // Both requests share this constraint, so even the run at startup waits for an unmetered
        // network.
        val red = Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()
        val wm = WorkManager.getInstance(ctx)
        // KEEP leaves an existing schedule alone, so calling this on every launch does not restart
        // the one-day period.
        wm.enqueueUniquePeriodicWork(
            TRABAJO, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ActualizarWorker::class.java, 1, TimeUnit.DAYS).setConstraints(red).build()
        )
        // A separate unique name keeps this one-off run from replacing the periodic one. KEEP
        // avoids queuing a second run while one is still pending.
        wm.enqueueUniqueWork(
            "$TRABAJO-ahora", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(ActualizarWorker::class.java).setConstraints(red).build()
        )
    }

    fun versionActual(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).let { PackageInfoCompat.getLongVersionCode(it) }

    // ¿Hay alguna subida en curso? Mira los trabajos con la etiqueta "subida": si alguno no ha
    // terminado, no se instala.
    private fun subiendo(ctx: Context): Boolean {
        return try {
            // Any work tagged "subida" that is enqueued, blocked or running counts. get() blocks
            // until WorkManager answers.
            WorkManager.getInstance(ctx).getWorkInfosByTag("subida").get().any { !it.state.isFinished }
        } catch (_: Exception) {
            // If the work state cannot be read, it is treated as no upload in progress.
            false
        }
    }

    // EN VIVO o subiendo: no se instala ahora.
    fun ocupada(ctx: Context): Boolean = EnVivoService.corriendo || subiendo(ctx)

    // ¿Está activa la cámara configurada? Entonces solo se avisa, no se instala sola.
    internal fun soloCamara(ctx: Context): Boolean {
        val c = Config.leerCamara(ctx) ?: return false
        return c.activa
    }

    internal fun huella(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            var n: Int
            // read returns -1 at end of stream. A 0 return just adds nothing to the digest.
            while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // Produces two lowercase hex digits per byte, so 32 bytes give 64 characters. This matches
        // the lowercased expected value.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // Una pasada: mira si hay versión nueva. true = "mirado sin problema" (instalando, avisado, o ya
    // estabas al día, u otra pasada en curso se encarga). false = no pudo (servidor, SHA) o está
    // ocupada, y conviene reintentar.
    suspend fun revisar(ctx: Context): Boolean = if (!revisando.tryLock()) true else try { withContext(Dispatchers.IO) {
        // callTimeout bounds the whole call, including reading the APK body.
        val cliente = OkHttpClient.Builder().callTimeout(10, TimeUnit.MINUTES).build()
        val info = cliente.newCall(Request.Builder().url(direccionInfo).header("Cache-Control", "no-cache").build()).execute()
            .use { r -> if (!r.isSuccessful) return@withContext false; JSONObject(r.body!!.string()) }
        val remota = info.getLong("versionCode")
        // An equal or lower remote versionCode means there is nothing to do, and it counts as
        // done.
        if (remota <= versionActual(ctx)) return@withContext true // al día
        val nombre = info.optString("versionName", remota.toString())
        val esperado = info.getString("sha256").lowercase()

        // Conseguir el APK: si ya lo bajamos antes y el SHA coincide, se usa el guardado.
        val apk = File(ctx.cacheDir, "actualizar-$remota.apk")
        if (!apk.exists() || huella(apk) != esperado) {
            // Removes every cached update file, including older versions and leftover .bajando
            // downloads, so at most one version stays cached.
            ctx.cacheDir.listFiles { f -> f.name.startsWith("actualizar-") }?.forEach { it.delete() }
            // The download goes to a name without ".apk", so instalarBajada never picks up a
            // partial file. It is renamed only after the hash matches.
            val tmp = File(ctx.cacheDir, "actualizar-$remota.bajando")
            cliente.newCall(Request.Builder().url(info.optString("url", APK)).build()).execute().use { r ->
                if (!r.isSuccessful) return@withContext false
                tmp.outputStream().use { r.body!!.byteStream().copyTo(it) }
                if (huella(tmp) != esperado) { tmp.delete(); return@withContext false }
                tmp.renameTo(apk)
            }
        }

        // Con la cámara activa solo se avisa; tocar el aviso instala.
        if (soloCamara(ctx)) {
            avisar(ctx, "Hay una versión nueva ($nombre)", "Toca para actualizar cuando la cámara no esté en uso.",
                Intent(ctx, MainActivity::class.java).setAction(ACCION_INSTALAR))
            // Returns true so the worker does not retry; the notice stays until tapped.
            return@withContext true
        }
        // The check comes after the download, so a retry finds the APK already cached.
        if (ocupada(ctx)) return@withContext false // en vivo o subiendo: se reintenta.
        instalar(ctx, apk, nombre)
        true
    } } finally { revisando.unlock() }

    // Tocó el aviso: se busca el APK ya bajado más reciente y se instala. Si no hay ninguno, false.
    fun instalarBajada(ctx: Context): Boolean {
        val apk = ctx.cacheDir.listFiles { f -> f.name.startsWith("actualizar-") && f.name.endsWith(".apk") }
            ?.maxByOrNull { it.lastModified() } ?: return false
        // The version comes from the file name. A name that does not parse gives false.
        val v = apk.name.removePrefix("actualizar-").removeSuffix(".apk").toLongOrNull() ?: return false
        // APK ya superado por la versión instalada: no instalarlo, borrarlo.
        if (v <= versionActual(ctx)) { apk.delete(); return false }
        instalar(ctx, apk, v.toString())
        return true
    }

    internal fun instalar(ctx: Context, apk: File, nombre: String) {
        val pm = ctx.packageManager
        if (!pm.canRequestPackageInstalls()) {
            val ajustes = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
            if (aLaVista) {
                ctx.startActivity(ajustes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                // Fuera de la vista: un aviso que lleva a los ajustes para dar el permiso.
                avisar(ctx, "Hay una versión nueva de Emisora Demo ($nombre)",
                    "Toca y activa «Permitir de esta fuente» para que se actualice sola.", ajustes)
            }
            return
        }
        val inst = pm.packageInstaller
        // Limits the session to updating this same package.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(ctx.packageName) }
        // Desde API 31 se pide instalar sin confirmación del usuario cuando el sistema lo permite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = inst.createSession(params)
        inst.openSession(id).use { s ->
            // A failed write (storage full, I/O error) abandons the session, so none stays allocated.
            try { s.openWrite("EmisoraDemo.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) } }
            catch (e: Exception) { s.abandon(); throw e }
            // Mutable on API 31+ so the installer can add its status extras to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The session id as request code gives each session its own PendingIntent.
            val pending = PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstalarReceiver::class.java).putExtra("nombre", nombre), flags)
            s.commit(pending.intentSender)
        }
    }

    fun avisar(ctx: Context, titulo: String, texto: String, abrir: Intent) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CANAL, "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT))
        // The fixed request code and FLAG_UPDATE_CURRENT mean the newest notice's intent replaces
        // the previous one.
        val pi = PendingIntent.getActivity(ctx, 9, abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The fixed id means a new notice replaces any earlier one.
        nm.notify(9090, NotificationCompat.Builder(ctx, CANAL).setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(titulo).setContentText(texto).setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setContentIntent(pi).setAutoCancel(true).build())
    }
}
