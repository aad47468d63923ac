/*
 * Connects the phone's audio devices to a text message channel: it reports the available inputs
 * and outputs as JSON, records from one chosen input and plays to one chosen output. recibir is
 * the entry point for incoming messages. It routes "P" audio into the current AudioTrack and
 * routes JSON commands to mic or salida, and each command is followed by a fresh report from
 * avisar. mic, salida and the device callback share the graba/suena/micId/salidaId state, and the
 * capture thread stops once graba no longer refers to its own AudioRecord. cerrar unregisters the
 * callback that init registered and releases both streams.
 */
package com.sollanix.alimentador

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// Audio de la app: permite elegir micrófono y salida y avisa si alguno
// se desconecta. El audio del mic sale como "M" + base64; lo que llega
// como "P" + base64 se reproduce; las órdenes llegan como texto JSON.
class AudioApp(private val ctx: Context,
               private val enviar: (String) -> Unit) {

    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The device callback runs on this main-looper handler, and captured chunks are posted through
     * it, so enviar is called on the main thread from both of those paths.
     */
    private val ui = Handler(Looper.getMainLooper())

    // id del dispositivo usado, -1 = ninguno
    private var micId = -1
    private var salidaId = -1

    companion object {
        /**
         * Capture and playback share this rate. At 2 bytes per mono sample, 48000 × 2 × 0.04 =
         * 3840 bytes, which is where PEDAZO comes from.
         */
        const val RITMO = 48000
        const val PEDAZO = 3840            // 40 ms de audio en 16 bits mono
    }

    /**
     * This is volatile because the capture thread polls it while mic() sets it to null from
     * another thread to stop that thread.
     */
    @Volatile private var graba: AudioRecord? = null
    private var hilo: Thread? = null
    @Volatile private var suena: AudioTrack? = null

    // vigilar: si un aparato se va, cerrar la toma y avisar al AF
    private val cambios = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(d: Array<out AudioDeviceInfo>?) = avisar()
        override fun onAudioDevicesRemoved(d: Array<out AudioDeviceInfo>?) {
            // The device is closed before "falta" is sent, so the state report from avisar() that
            // follows already shows -1 for it.
            if (d?.any { it.id == micId } == true) {
                mic(-1); enviar(JSONObject().put("falta", "mic").toString())
            }
            if (d?.any { it.id == salidaId } == true) {
                salida(-1); enviar(JSONObject().put("falta", "salida").toString())
            }
            avisar()
        }
    }

    init { am.registerAudioDeviceCallback(cambios, ui) }

    // nombre amigable de un aparato, o null si no sirve
    private fun nombre(d: AudioDeviceInfo, entrada: Boolean): String? {
        // The product name is dropped when it is blank or equals the phone's model or device name.
        // That way built-in parts get no suffix, and an accessory named "X" shows as, for example,
        // "USB · X".
        val prod = d.productName?.toString()?.trim().orEmpty()
            .takeIf { it.isNotEmpty() && it != Build.MODEL && it != Build.DEVICE }
        // Types that return null here never reach the list, and SCO counts only as an input.
        return when (d.type) {
            // el propio celular: su micro solo vale como entrada y su
            // altavoz solo como salida
            AudioDeviceInfo.TYPE_BUILTIN_MIC ->
                if (entrada) "Micrófono del celular" else null
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ->
                if (entrada) null else "Altavoz del celular"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO ->
                if (!entrada) null else "Micrófono Bluetooth" + (prod?.let { " · $it" } ?: "")
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ->
                "Bluetooth" + (prod?.let { " · $it" } ?: "")
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_HEADSET ->
                "USB" + (prod?.let { " · $it" } ?: "")
            AudioDeviceInfo.TYPE_WIRED_HEADSET ->
                "Audífonos de cable" + (if (entrada) " (su micrófono)" else "") +
                    (prod?.let { " · $it" } ?: "")
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES ->
                "Audífonos de cable" + (prod?.let { " · $it" } ?: "")
            // Bluetooth de bajo consumo (LE Audio)
            AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER ->
                "Bluetooth" + (prod?.let { " · $it" } ?: "")
            else -> null
        }
    }

    private fun lista(entrada: Boolean): JSONArray {
        val ja = JSONArray()
        val vistos = HashSet<String>()
        for (d in am.getDevices(
            if (entrada) AudioManager.GET_DEVICES_INPUTS
            else AudioManager.GET_DEVICES_OUTPUTS)) {
            val n = nombre(d, entrada) ?: continue
            // When two devices share a label, only the first one that getDevices returns is
            // listed, so the id of the later one is never offered.
            if (!vistos.add(n)) continue   // uno por nombre, sin repetir
            ja.put(JSONObject().put("id", d.id).put("nombre", n)
                .put("sco", d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO))
        }
        return ja
    }

    private fun avisar() {
        // The report looks like {"entradas":[...],"salidas":[...],"mic":id,"salida":id}, with -1
        // for any stream that is not open.
        val txt = JSONObject()
            .put("entradas", lista(true)).put("salidas", lista(false))
            .put("mic", micId).put("salida", salidaId).toString()
        enviar(txt)
    }

    // llegó algo: audio del AF (P) u orden (texto JSON)
    fun recibir(m: String) {
        if (m.startsWith("P")) {
            // Bad base64 is dropped silently. With a non-blocking write, bytes that do not fit in
            // the track buffer are discarded rather than stalling the caller, and with no track
            // open the chunk is ignored.
            val pcm = try { Base64.decode(m.substring(1), Base64.NO_WRAP) }
                      catch (_: IllegalArgumentException) { return }
            suena?.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING)
        } else {
            // Text that is not JSON and unknown commands are ignored. A command with no id uses
            // -1, which only closes the stream.
            val o = try { JSONObject(m) } catch (_: Exception) { return }
            when (o.optString("cmd")) {
                "mic" -> { mic(o.optInt("id", -1)); avisar() }
                "salida" -> { salida(o.optInt("id", -1)); avisar() }
                "listar" -> avisar()
            }
        }
    }

    private fun mic(id: Int) {
        val toma = graba
        // Clearing graba before the join lets the capture loop see the change and leave read().
        // stop/release then run after that, or after at most 400 ms if the thread has not
        // finished.
        graba = null; micId = -1      // el hilo ve null y se calla
        // esperar a que suelte la toma
        try { hilo?.join(400) } catch (_: InterruptedException) {}
        hilo = null
        try { toma?.stop() } catch (_: Exception) {}
        toma?.release()
        // soltar el aparato de comunicación que haya quedado elegido
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
        if (id < 0) return
        val dev = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.id == id } ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                // micrófono Bluetooth: hay que elegirlo como aparato de comunicación
                am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    ?.let { am.setCommunicationDevice(it) }
            }
            val minB = AudioRecord.getMinBufferSize(RITMO,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val r = AudioRecord(MediaRecorder.AudioSource.MIC, RITMO,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minB, PEDAZO * 4))
            // A record that fails to initialise is released, and the throw routes to the catch,
            // which reports "falta":"mic".
            if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); throw IllegalStateException() }
            r.setPreferredDevice(dev)
            r.startRecording()
            graba = r
            micId = id
            val t = Thread({
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
                val buf = ByteArray(PEDAZO)
                // el hilo sigue mientras su AudioRecord sea el vigente
                while (graba === r) {
                    var got = 0
                    // This fills one whole chunk. A read of 0 or an error code ends the inner
                    // loop, and the check that follows then ends the thread without sending the
                    // partial chunk.
                    while (got < buf.size && graba === r) {
                        val n = r.read(buf, got, buf.size - got)
                        if (n <= 0) break
                        got += n
                    }
                    if (got < buf.size) break
                    // enviar() se llama desde el hilo principal
                    val m = "M" + Base64.encodeToString(buf, Base64.NO_WRAP)
                    // graba is checked again on the main thread, so chunks queued just before a
                    // mic change are not sent afterwards.
                    ui.post { if (graba === r) enviar(m) }
                }
            }, "mic-app")
            t.start()
            hilo = t
        } catch (_: Exception) {
            micId = -1
            enviar(JSONObject().put("falta", "mic").toString())
        }
    }

    private fun salida(id: Int) {
        // The old track is always released first, so at most one AudioTrack is alive at any time.
        suena?.let {
            try { it.pause(); it.flush(); it.release() } catch (_: Exception) {}
        }
        suena = null; salidaId = -1
        if (id < 0) return
        val dev = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.id == id } ?: return
        try {
            val chn = AudioFormat.CHANNEL_OUT_MONO
            val minB = AudioTrack.getMinBufferSize(RITMO, chn,
                AudioFormat.ENCODING_PCM_16BIT)
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RITMO).setChannelMask(chn).build())
                .setBufferSizeInBytes(maxOf(minB, PEDAZO * 6))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track.setPreferredDevice(dev)
            track.play()
            suena = track
            salidaId = id
        } catch (_: Exception) {
            enviar(JSONObject().put("falta", "salida").toString())
        }
    }

    fun cerrar() {
        // Unregistering first stops removal callbacks from firing while both streams are being
        // shut down.
        am.unregisterAudioDeviceCallback(cambios)
        mic(-1); salida(-1)
    }
}
