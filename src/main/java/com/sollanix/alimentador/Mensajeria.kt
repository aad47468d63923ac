/*
 * Polls the server every 2.5 s while at least one caller holds `iniciar`, and turns the JSON reply
 * into `Msg` values published through LiveData along with the list of other present operators.
 * Each poll picks which new messages addressed to this operator get a notification and a beep or a
 * voice playback, and records heard ids in the "mensajes" SharedPreferences so a restart does not
 * replay them. Voice clips are downloaded into the cache, then played one at a time under the
 * `turno` lock while holding transient audio focus. Acknowledgements and sends post to the server
 * and then run an immediate `revisar`, which the `revisando` lock serialises with the loop. Calls
 * to `iniciar` and `detener` must be paired.
 */
package com.sollanix.alimentador

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Mensajes entre operarios: aquí se traen del servidor, se reproducen y se
 * avisan.
 */
object Mensajeria {

    /**
     * `t` is in epoch seconds, compared against `currentTimeMillis() / 1000`. `recibidos` holds
     * the key names of the server's "recibidos" object.
     */
    data class Msg(
        val id: String, val t: Long, val de: String, val para: String,
        val tipo: String, val texto: String, val recibidos: Set<String>,
        val transcripcion: String = "",
    )

    /**
     * These LiveData fields are written with `postValue` from IO threads, so observers get the
     * values on the main thread.
     */
    val mensajes = MutableLiveData<List<Msg>>(emptyList())
    val sonando = MutableLiveData<String?>(null)
    val presentes = MutableLiveData<List<String>>(emptyList())
    /**
     * Refreshed on every poll from the server's "produccion" flag. `esParaMi` reads it to decide
     * whether messages addressed to "produccion" count.
     */
    @Volatile var produccion = false
    private const val CANAL = "mensajes"
    // El bucle de consulta sigue mientras quede algún usuario.
    private var trabajo: Job? = null
    /**
     * Reference count of callers: `iniciar` adds one, `detener` removes one, and the loop stops at
     * zero.
     */
    private var usuarios = 0

    /** Avisos ya mostrados por transcripción (uno por mensaje). */
    private val transcritosAvisados = mutableSetOf<String>()

    fun ocultos(ctx: Context): Set<String> =
        ctx.getSharedPreferences("mensajes", Context.MODE_PRIVATE)
            .getStringSet("ocultos", emptySet())!!

    fun ocultar(ctx: Context, id: String) {
        val p = ctx.getSharedPreferences("mensajes", Context.MODE_PRIVATE)
        val k = p.getStringSet("ocultos", emptySet())!!.toMutableSet()
        k.add(id)
        // Keeps at most 500 ids so the stored set stays bounded; ids no longer in the list are dropped first.
        p.edit().putStringSet("ocultos", k.sortedBy { o -> mensajes.value.orEmpty().indexOfFirst { it.id == o } }
            .takeLast(500).toSet()).apply()
        ctx.getSystemService(NotificationManager::class.java).cancel(id.hashCode())
    }

    /** Apaga el audio que esté sonando. */
    @Volatile private var reproductor: MediaPlayer? = null
    @Volatile private var terminarActual: (() -> Unit)? = null
    /**
     * When playback is active, `terminarActual` runs its `fin` closure, which also clears
     * `sonando`. Otherwise only `sonando` is cleared.
     */
    fun parar() { terminarActual?.invoke() ?: sonando.postValue(null) }

    @Synchronized fun iniciar(ctx: Context) {
        // The count is raised even when the loop already runs, so each caller needs its own
        // `detener`.
        usuarios++
        if (trabajo != null) return
        val app = ctx.applicationContext
        trabajo = alcance.launch {
            while (isActive) {
                // Errors are swallowed so one failed request or malformed reply does not end the
                // loop.
                try { revisar(app) } catch (e: Exception) {}
                delay(2500)
            }
        }
    }

    @Synchronized fun detener() {
        // `maxOf` keeps the count at zero when `detener` is called more often than `iniciar`.
        usuarios = maxOf(0, usuarios - 1)
        if (usuarios != 0) return
        trabajo?.cancel(); trabajo = null
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val turno = Mutex() // los mensajes de voz nunca suenan a la vez
    // The poll loop, an acknowledgement and a send each call `revisar`: one runs at a time.
    private val revisando = Mutex()
    /**
     * Kept in memory only. It stops a second notification for the same id within this process and
     * gates the late-transcription notice.
     */
    private val avisados = mutableSetOf<String>()

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Every request carries the operator code and name, URL-encoded, followed by the
     * route-specific `extra` string.
     */
    private fun url(cfg: Config.Datos, ruta: String, extra: String = "") =
        cfg.base + "api/alimentador/$ruta?s=" + enc(cfg.codigo) +
            "&n=" + enc(cfg.nombre) + extra

    /** ¿Debo oír este mensaje? */
    fun esParaMi(m: Msg, yo: String): Boolean =
        m.para == "todos" || m.para.equals(yo, true) ||
            (produccion && m.para == "produccion")

    private suspend fun revisar(ctx: Context): Unit = revisando.withLock {
        val cfg = Config.leer(ctx) ?: return
        // 8 × 3600 = 28 800 s, so only messages from the last eight hours are requested.
        val desde = System.currentTimeMillis() / 1000 - 8 * 3600 // últimas 8 horas
        val body = http.newCall(
            Request.Builder().url(url(cfg, "mensajes", "&desde=$desde")).build()
        ).execute().use { if (it.code != 200) return; it.body?.string() ?: "{}" }
        val data = JSONObject(body)
        produccion = data.optBoolean("produccion")
        val arr = data.optJSONArray("mensajes") ?: return

        val lista = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Msg(o.getString("id"), o.getLong("t"), o.optString("de"),
                o.optString("para"), o.optString("tipo"), o.optString("texto"),
                o.optJSONObject("recibidos")?.keys()?.asSequence()?.toSet() ?: emptySet(),
                o.optString("transcripcion"))
        }
        mensajes.postValue(lista)

        data.optJSONArray("presentes")?.let { a ->
            presentes.postValue((0 until a.length()).map { a.getJSONObject(it) }
                .filter { !it.optString("nombre").equals(cfg.nombre, true) }
                .map { it.optString("nombre") })
        }

        // Qué oír y qué avisar. Únicamente los de los últimos 3 minutos (sin
        // avisos ni audio de viejo tras días de desconexión) y cada mensaje
        // solo se oye una vez (se registra en las SharedPreferences, no en RAM).
        val p = ctx.getSharedPreferences("mensajes", Context.MODE_PRIVATE)
        val oidos = p.getStringSet("oidos", emptySet())!!.toMutableSet()
        val ahora = System.currentTimeMillis() / 1000
        for (m in lista) {
            // Skips ids already heard, messages this operator sent, and messages not addressed to
            // this operator.
            if (m.id in oidos || m.de.equals(cfg.nombre, true) || !esParaMi(m, cfg.nombre)) continue
            oidos.add(m.id)
            // The id is marked as heard before the age check. For example, a message 200 s old is
            // recorded but never notified or played, even if it becomes eligible later.
            if (ahora - m.t > 180) continue
            if (m.id !in avisados) { avisados.add(m.id); notificar(ctx, m) }
            // Launched separately so the poll does not wait for playback. `turno` makes the clips
            // and beeps queue one after another.
            alcance.launch {
                turno.withLock {
                    if (m.tipo == "voz") reproducir(ctx, cfg, m.id) else pitido()
                }
            }
        }
        // Keeps at most 300 ids; ids that the server no longer sends (-1) are dropped first. The
        // positions come from a map built once, so the sort does not scan the list per comparison.
        val puesto = lista.mapIndexed { i, m -> m.id to i }.asReversed().toMap()
        // Reversing before `toMap` keeps the first index when an id appears twice. The stored set
        // is written asynchronously by `apply`.
        p.edit().putStringSet("oidos", oidos.sortedBy { puesto[it] ?: -1 }.takeLast(300).toSet()).apply()

        // Transcripciones que llegaron tarde: un aviso extra, una sola vez
        // por mensaje.
        for (m in lista) {
            if (m.transcripcion.isBlank() || m.id !in avisados) continue
            // `ocultos` is read from preferences for each candidate, so hidden messages get no
            // transcription notice.
            if (m.id in transcritosAvisados || m.id in ocultos(ctx)) continue
            transcritosAvisados.add(m.id)
            notificar(ctx, m)
        }
    }

    private fun pitido() {
        // Any failure to create or start the tone is ignored, so a beep never throws.
        try { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).let { tono ->
            tono.startTone(ToneGenerator.TONE_PROP_BEEP2, 350)
            // Released once the 350 ms tone is over.
            alcance.launch { delay(400); tono.release() } } } catch (e: Exception) {}
    }

    /** Descarga el audio y lo suena; termina cuando acaba (para el turno). */
    suspend fun reproducir(ctx: Context, cfg: Config.Datos, id: String) {
        // The downloaded clip is cached per id, so replaying it skips the network.
        val f = File(ctx.cacheDir, "msg-$id")
        if (!f.exists()) {
            val bytes = http.newCall(
                Request.Builder().url(url(cfg, "mensaje_audio", "&id=$id")).build()
            ).execute().use { if (it.code != 200) return; it.body?.bytes() ?: return }
            f.writeBytes(bytes)
        }
        val am = ctx.getSystemService(AudioManager::class.java)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        val foco = AudioFocusRequest
            .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attrs).build()
        am.requestAudioFocus(foco)
        // Stops any clip still playing before `sonando` is set to this id. Because `id` is posted
        // last, observers see `id` rather than the `null` from `parar`.
        parar()
        sonando.postValue(id)
        try {
            pitido() // señal de mensaje entrante
            delay(400) // pequeña separación tras el bip
            // Suspends until `fin` resumes it. Completion, an error callback, a setup exception
            // and cancellation all call `fin`, but `hecho`, checked under `synchronized(mp)`, lets
            // only the first call release the player.
            suspendCancellableCoroutine<Unit> { cont ->
                val mp = MediaPlayer()
                reproductor = mp
                var hecho = false
                // Cierra el reproductor una sola vez y reanuda la espera.
                val fin: () -> Unit = {
                    synchronized(mp) {
                        if (!hecho) {
                            hecho = true
                            // The shared fields are cleared only if they still point at this
                            // player, so a newer playback's state is left intact.
                            if (reproductor === mp) {
                                reproductor = null
                                terminarActual = null
                                sonando.postValue(null)
                            }
                            try { mp.stop() } catch (e: Exception) {}
                            try { mp.release() } catch (e: Exception) {}
                            if (cont.isActive) cont.resume(Unit)
                        }
                    }
                }
                terminarActual = fin
                try {
                    mp.setAudioAttributes(attrs)
                    mp.setDataSource(f.absolutePath)
                    mp.setOnCompletionListener { fin() }
                    mp.setOnErrorListener { _, _, _ -> fin(); true }
                    mp.prepare()
                    mp.start()
                } catch (e: Exception) { fin() }
                cont.invokeOnCancellation { fin() }
            }
        } finally {
            am.abandonAudioFocusRequest(foco)
            // `value` may not yet reflect a pending post. This clears the indicator only when it
            // still shows this message.
            if (sonando.value == id) sonando.postValue(null)
        }
    }

    private fun notificar(ctx: Context, m: Msg) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(
            CANAL, "Mensajes de producción", NotificationManager.IMPORTANCE_HIGH))
        // All notifications share request code 0 and simply open `MainActivity`.
        val open = PendingIntent.getActivity(ctx, 0,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // The per-message request code gives each "Recibido" action its own PendingIntent, and
        // `FLAG_UPDATE_CURRENT` refreshes the id extra on it.
        val recibe = PendingIntent.getBroadcast(ctx, m.id.hashCode(),
            Intent(ctx, RecibidoReceiver::class.java).putExtra("id", m.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val titulo = if (m.para == "todos" || m.para == "produccion") "📣 ${m.de}"
                     else "★ Para ti · ${m.de}"
        val n = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(titulo)
            .setContentText(cuerpo(m))
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo(m)))
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open).setAutoCancel(true)
            .addAction(0, "👍 Recibido", recibe)
            .build()
        // The notification id is `m.id.hashCode()`, the same value `ocultar` and `recibido`
        // cancel. A `SecurityException` from `notify` is ignored so the poll carries on.
        try { nm.notify(m.id.hashCode(), n) } catch (e: SecurityException) {}
    }

    /**
     * For example, a voice message with transcription "ya voy" shows `🎙 «ya voy»`, and one without
     * shows `🎙 Mensaje de voz`.
     */
    internal fun cuerpo(m: Msg): String =
        if (m.tipo == "texto") m.texto
        else if (m.transcripcion.isNotBlank()) "🎙 «${m.transcripcion}»"
        else "🎙 Mensaje de voz"

    /** Marca el mensaje como recibido en el servidor. */
    fun recibido(ctx: Context, id: String) {
        val cfg = Config.leer(ctx) ?: return
        alcance.launch {
            try {
                http.newCall(Request.Builder()
                    .url(url(cfg, "recibido", "&id=$id"))
                    .post(ByteArray(0).toRequestBody()).build()).execute().close()
                ctx.getSystemService(NotificationManager::class.java).cancel(id.hashCode())
                // Re-polls at once so `recibidos` in `mensajes` reflects the acknowledgement.
                revisar(ctx.applicationContext)
            } catch (e: Exception) {}
        }
    }

    /** Envía un mensaje de voz o de texto; devuelve el error o null. */
    suspend fun enviar(ctx: Context, para: String, voz: File?, texto: String?): String? =
        withContext(Dispatchers.IO) {
            val cfg = Config.leer(ctx) ?: return@withContext "La app no está configurada"
            try {
                // For example, `para` "turno B" with text gives
                // `&para=turno+B&tipo=texto&texto=…`. A voice file sets `tipo=voz` even when text
                // is also given.
                val extra = "&para=${enc(para)}&tipo=${if (voz != null) "voz" else "texto"}" +
                    (if (texto != null) "&texto=${enc(texto)}" else "")
                val body = if (voz != null)
                    voz.readBytes().toRequestBody("audio/mp4".toMediaType())
                else ByteArray(0).toRequestBody("text/plain".toMediaType())
                http.newCall(Request.Builder()
                    .url(url(cfg, "mensaje", extra)).post(body).build()).execute()
                    .use { if (it.code != 200) return@withContext "No se pudo enviar (${it.code})" }
                // Refreshes the list so the sent message appears. An exception thrown by this
                // refresh is reported as "Sin conexión" too.
                revisar(ctx.applicationContext)
                null
            } catch (e: Exception) { "Sin conexión: no se pudo enviar" }
        }
}
