/*
 * Runs the app's single screen, whose root layout shows either the entry form or the main view: a
 * box where EstudioWeb mounts the studio or camera (or a plain notice) above the messages sheet.
 * EstudioWeb reports events through callbacks wired in onCreate, which switch screens, open the
 * file picker, update the camera and on-air tags and the foreground service, or darken the screen.
 * Mensajeria's LiveData redraws the message list, and Mensajeria is started in onStart and stopped
 * in onStop. inicio picks the first screen from saved Config, and intents carrying ACCION_INSTALAR
 * run Actualizar.instalarBajada.
 */
package com.sollanix.alimentador

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

/**
 * La app: la pantalla de entrada (enlace y nombre), la caja donde se monta el
 * estudio o la cámara, y debajo la hoja de mensajes.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {

    /**
     * Root whose children are swapped wholesale by mostrarPrincipal and mostrarEntrada.
     */
    private lateinit var raiz: LinearLayout
    /**
     * Created once and reattached on each switch; EstudioWeb gets it in its constructor, so it
     * must exist first.
     */
    private lateinit var caja: FrameLayout
    /**
     * Built in onCreate right after caja; armarHoja and the sheet's click listener use it.
     */
    private lateinit var estudio: EstudioWeb
    /** Lo que muestra la caja cuando el enlace no es de un estudio. */
    private var aviso: View? = null

    /**
     * Built once by armarHoja and re-added to raiz by mostrarPrincipal.
     */
    private lateinit var hoja: LinearLayout
    private lateinit var cuerpoHoja: LinearLayout
    private lateinit var listaMensajes: LinearLayout
    private lateinit var estadoHoja: TextView
    private lateinit var etiquetaCamara: TextView
    private lateinit var etiquetaAire: TextView
    /**
     * Last state reported by EstudioWeb; enVivo shows the tags and keeps the service on while
     * either is true.
     */
    private var camara = false
    private var aire = false
    /**
     * Recipient of outgoing messages, cycled by the "Para:" button.
     */
    private var para = "produccion"
    /**
     * Non-null while a voice note is recording; grabar uses it to tell the first tap from the
     * second.
     */
    private var grabadora: MediaRecorder? = null
    private var voz: File? = null
    /**
     * Set when EstudioWeb darkens the screen; dispatchTouchEvent clears it.
     */
    private var oscuro = false
    /**
     * Holds the list chosen in alSubir, because the picker result carries only the URIs.
     */
    private var listaSubir = "pase"

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts.
     */
    private val elegir = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        // Copied before launching, so a later alSubir that changes listaSubir does not affect this
        // batch.
        val lista = listaSubir
        lifecycleScope.launch {
            // With no names, Subidas.preparar falls back to each file's display name; n counts
            // only the files it copied and queued.
            val n = Subidas.preparar(this@MainActivity, uris, lista, emptyList())
            Toast.makeText(this@MainActivity,
                if (n > 0) "Subiendo $n a ${FormularioEnvio.nombreLista(lista)} en segundo plano"
                else "No se pudo leer el archivo",
                Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        raiz = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.FONDO) }
        setContentView(raiz)
        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { v, insets ->
            val barras = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(barras.left, barras.top, barras.right, barras.bottom)
            insets
        }
        caja = FrameLayout(this)
        estudio = EstudioWeb(this, caja)
        armarHoja()
        // Remembers the list, then opens the picker limited to videos and images.
        estudio.alSubir = { lista -> listaSubir = lista; elegir.launch(arrayOf("video/*", "image/*")) }
        estudio.alEntrar = { mostrarEntrada() }
        estudio.alEnlace = { mostrarEntrada() }
        estudio.alCamara = { on -> camara = on; enVivo() }
        estudio.alAire = { on -> aire = on; enVivo() }
        // Marks the saved camera inactive before inicio, so inicio falls through to the studio or
        // the entry form instead of reopening the camera.
        estudio.alSalirCamara = {
            Config.leerCamara(this)?.let { Config.guardarCamara(this, it.copy(activa = false)) }
            estudio.cerrar()
            inicio()
        }
        // Turns the backlight off and arms dispatchTouchEvent to restore it on the next tap.
        estudio.alOscurecer = { brillo(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF); oscuro = true }
        Mensajeria.mensajes.observe(this) { pintarMensajes() }
        // Redrawing on every playback change keeps each voice note's play or stop icon current.
        Mensajeria.sonando.observe(this) { estudio.sonido(); pintarMensajes() }

        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !tiene(Manifest.permission.POST_NOTIFICATIONS))
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        Actualizar.programar(this)
        // A notice's tap carries this action, such as the retry notice InstalarReceiver posts
        // after a failed install.
        if (intent?.action == Actualizar.ACCION_INSTALAR) Actualizar.instalarBajada(this)
        inicio()
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // The same install action can also reach an instance that is already running.
        if (i.action == Actualizar.ACCION_INSTALAR) Actualizar.instalarBajada(this)
    }

    override fun onStart() { super.onStart(); Mensajeria.iniciar(this) }
    override fun onStop() { Mensajeria.detener(); super.onStop() }
    /**
     * Actualizar.aLaVista is true only between onResume and onPause.
     */
    override fun onResume() { super.onResume(); Actualizar.aLaVista = true }
    override fun onPause() { Actualizar.aLaVista = false; super.onPause() }
    /**
     * Closes the studio so it does not outlive the activity.
     */
    override fun onDestroy() { estudio.cerrar(); super.onDestroy() }

    /** Tras oscurecer, el primer toque devuelve el brillo y no hace nada más. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While dark, every event is consumed; the brightness comes back on ACTION_UP, so the
        // whole first gesture is swallowed and nothing underneath reacts.
        if (!oscuro) return super.dispatchTouchEvent(ev)
        if (ev.action == MotionEvent.ACTION_UP) { oscuro = false; brillo(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) }
        return true
    }

    private fun brillo(valor: Float) {
        // The attributes object has to be assigned back for the window to apply the change;
        // BRIGHTNESS_OVERRIDE_NONE returns to the system brightness.
        window.attributes = window.attributes.apply { screenBrightness = valor }
    }

    private fun tiene(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /** La cámara activa primero; si no, el estudio o el aviso con la identidad guardada; si no, la entrada. */
    private fun inicio() {
        // A saved camera marked activa wins even when studio settings are also saved; a null
        // camera fails the == true test.
        val cam = Config.leerCamara(this)
        val cfg = Config.leer(this)
        when {
            cam?.activa == true -> { mostrarPrincipal(); estudio.irCamara(cam.base, cam.url) }
            cfg != null -> { mostrarPrincipal(); abrir(cfg) }
            else -> mostrarEntrada()
        }
    }

    private fun abrir(cfg: Config.Datos) {
        // Drops any earlier notice so only one sits in the box.
        aviso?.let { caja.removeView(it) }
        aviso = null
        // A studio link is loaded into EstudioWeb and no notice is built.
        if (Config.esEstudio(cfg.base)) { estudio.ir(cfg.base, "estudio"); return }
        // For any other link the studio is closed and a notice with the saved name and base is
        // shown instead.
        estudio.cerrar()
        val col = Ui.columna(this, 20)
        col.addView(Ui.texto(this, "Enviando como ${cfg.nombre}", 18f, negrita = true))
        col.addView(Ui.separar(this, Ui.texto(this, "a ${cfg.base}", 14f, Ui.SUAVE), 6))
        col.addView(Ui.separar(this, Ui.texto(this,
            "Comparte videos y fotos a Antena Viva desde la galería para enviarlos.", 15f, Ui.SUAVE), 12))
        val cambiar = Ui.boton(this, "Cambiar enlace o nombre")
        cambiar.setOnClickListener { mostrarEntrada() }
        col.addView(Ui.separar(this, cambiar, 16))
        aviso = col
        caja.addView(col)
    }

    private fun mostrarPrincipal() {
        // Removing everything first also detaches caja and hoja, which a view must be before it
        // can be added to a parent again; caja takes weight 1 and fills the height the sheet
        // leaves.
        raiz.removeAllViews()
        raiz.addView(caja, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        raiz.addView(hoja)
    }

    private fun mostrarEntrada() {
        raiz.removeAllViews()
        val col = Ui.columna(this, 20)
        col.addView(Ui.texto(this, "Entra a tu estudio", 20f, negrita = true))
        col.addView(Ui.separar(this, Ui.texto(this,
            "Pega el enlace que te mandó la producción y escribe tu nombre.", 15f, Ui.SUAVE), 8))
        // Prefilled with the saved link and name, so returning here from "Cambiar enlace o nombre"
        // keeps them.
        val enlace = Ui.campo(this, "Enlace", multilinea = true).apply { setText(Config.enlaceGuardado(this@MainActivity)) }
        col.addView(Ui.separar(this, enlace, 16))
        val nombre = Ui.campo(this, "Tu nombre").apply { setText(Config.nombreGuardado(this@MainActivity)) }
        col.addView(Ui.separar(this, nombre, 10))
        // Defaults to on when no camera is saved; it is read only when Entrar gets an invitation
        // link.
        val mic = interruptor("Micrófono de la cámara", Config.leerCamara(this)?.mic ?: true)
        col.addView(Ui.separar(this, mic, 14))
        val comprimir = interruptor("Comprimir videos a 720p", Config.leer(this)?.comprimir ?: true)
        // Unlike the mic switch, this setting is saved as soon as it is toggled.
        comprimir.setOnCheckedChangeListener { _, si -> Config.ponerComprimir(this, si) }
        col.addView(Ui.separar(this, comprimir, 10))
        val error = Ui.texto(this, "", 14f, Ui.ROJO)
        col.addView(Ui.separar(this, error, 10))
        val entrar = Ui.boton(this, "Entrar", Ui.AZUL)
        col.addView(Ui.separar(this, entrar, 16))
        entrar.setOnClickListener {
            val texto = enlace.text.toString()
            val quien = nombre.text.toString().trim()
            // The name is checked first, so an empty name is reported even when the link is also
            // bad.
            if (quien.isBlank()) { error.text = "Escribe tu nombre."; return@setOnClickListener }
            // An invitation link is tried before a studio link; it saves an active camera and goes
            // straight to the camera.
            val invitado = Config.deInvitado(texto)
            if (invitado != null) {
                val cam = Config.Camara(invitado.first, invitado.second, quien, mic.isChecked, activa = true)
                Config.guardarCamara(this, cam)
                mostrarPrincipal()
                estudio.irCamara(invitado.first, cam.url)
                return@setOnClickListener
            }
            // interpretar gives the base and code, or null, in which case the error is shown and
            // the form stays.
            val (base, codigo) = Config.interpretar(texto)
                ?: run { error.text = "Ese enlace no sirve: pega el que te mandó la producción."; return@setOnClickListener }
            Config.guardar(this, base, codigo, quien)
            mostrarPrincipal()
            // Reads back what was just saved; if that gives null, the handler returns with the
            // empty main view shown.
            abrir(Config.leer(this) ?: return@setOnClickListener)
        }
        raiz.addView(ScrollView(this).apply { addView(col) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun interruptor(texto: String, si: Boolean) = Switch(this).apply {
        text = texto; setTextColor(Ui.TEXTO); textSize = 15f; isChecked = si
    }

    private fun enVivo() {
        etiquetaCamara.visibility = if (camara) View.VISIBLE else View.GONE
        etiquetaAire.visibility = if (aire) View.VISIBLE else View.GONE
        // The service stays on while the camera or the on-air state is on.
        EnVivoService.poner(this, camara || aire)
    }

    // ---- Hoja de mensajes ----

    private fun armarHoja() {
        // Collapsed by default: only the header is visible until it is tapped.
        hoja = Ui.columna(this, 10).apply { background = Ui.fondo(this@MainActivity, Ui.PANEL, 0) }
        val cabecera = Ui.fila(this)
        cabecera.addView(Ui.texto(this, "Mensajes ▴", 15f, negrita = true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        etiquetaCamara = Ui.etiqueta(this, "CÁMARA", Ui.ROJO).apply { visibility = View.GONE }
        etiquetaAire = Ui.etiqueta(this, "AL AIRE", Ui.ROJO).apply { visibility = View.GONE }
        cabecera.addView(etiquetaCamara)
        cabecera.addView(etiquetaAire, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = Ui.dp(this@MainActivity, 6) })
        hoja.addView(cabecera)

        cuerpoHoja = Ui.columna(this, 0).apply { visibility = View.GONE }
        listaMensajes = Ui.columna(this, 0)
        cuerpoHoja.addView(ScrollView(this).apply { addView(listaMensajes) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 260)))
        val destino = Ui.boton(this, "Para: $para", alto = 40, tam = 14f)
        destino.setOnClickListener {
            val opciones = listOf("produccion", "todos") + Mensajeria.presentes.value.orEmpty()
            // If the current recipient is no longer present, indexOf gives −1 and the next choice
            // is index 0, produccion.
            para = opciones[(opciones.indexOf(para) + 1) % opciones.size]
            destino.text = "Para: $para"
        }
        cuerpoHoja.addView(Ui.separar(this, destino, 8))
        val escribir = Ui.fila(this)
        val campo = Ui.campo(this, "Mensaje")
        escribir.addView(campo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val enviar = Ui.boton(this, "Enviar", Ui.AZUL)
        enviar.setOnClickListener {
            val texto = campo.text.toString()
            // Blank text is ignored; the field is cleared only when enviar returns no error.
            if (texto.isBlank()) return@setOnClickListener
            lifecycleScope.launch {
                val error = Mensajeria.enviar(this@MainActivity, para, null, texto)
                // Shows the error, or clears an earlier one on success.
                estadoHoja.text = error ?: ""
                if (error == null) campo.setText("")
            }
        }
        val microfono = Ui.boton(this, "🎙")
        microfono.setOnClickListener { grabar(microfono) }
        escribir.addView(enviar)
        escribir.addView(microfono)
        cuerpoHoja.addView(Ui.separar(this, escribir, 8))
        estadoHoja = Ui.texto(this, "", 13f, Ui.ROJO)
        cuerpoHoja.addView(estadoHoja)
        hoja.addView(cuerpoHoja)

        cabecera.setOnClickListener {
            // Tapping the header toggles the body and the arrow, and passes the open state to the
            // studio through mini.
            val abrir = cuerpoHoja.visibility != View.VISIBLE
            cuerpoHoja.visibility = if (abrir) View.VISIBLE else View.GONE
            (cabecera.getChildAt(0) as TextView).text = if (abrir) "Mensajes ▾" else "Mensajes ▴"
            estudio.mini(abrir)
        }
    }

    private fun pintarMensajes() {
        // Rebuilds the whole list on each call instead of updating rows.
        listaMensajes.removeAllViews()
        // Messages the person hid are left out.
        val ocultos = Mensajeria.ocultos(this)
        for (m in Mensajeria.mensajes.value.orEmpty().filter { it.id !in ocultos }) {
            val col = Ui.columna(this, 10).apply { background = Ui.fondo(this@MainActivity, Ui.PANEL2, 8) }
            col.addView(Ui.texto(this, "${m.de} → ${m.para}", 12f, Ui.SUAVE))
            col.addView(Ui.texto(this, Mensajeria.cuerpo(m)))
            if (m.recibidos.isNotEmpty())
                col.addView(Ui.texto(this, "👍 " + m.recibidos.joinToString(", "), 12f, Ui.VERDE))
            val acciones = Ui.fila(this)
            if (m.tipo == "voz") {
                // Chosen at draw time; the sonando observer redraws, so the icon follows playback.
                val suena = Mensajeria.sonando.value == m.id
                acciones.addView(accion(if (suena) "■" else "▶") {
                    if (suena) Mensajeria.parar()
                    else Config.leer(this)?.let { cfg -> lifecycleScope.launch { Mensajeria.reproducir(this@MainActivity, cfg, m.id) } }
                })
            }
            acciones.addView(accion("👍") { Mensajeria.recibido(this, m.id) })
            // Redraws at once so the hidden message disappears.
            acciones.addView(accion("✕") { Mensajeria.ocultar(this, m.id); pintarMensajes() })
            col.addView(acciones)
            listaMensajes.addView(Ui.separar(this, col, 6))
        }
    }

    private fun accion(texto: String, alTocar: () -> Unit): Button =
        Ui.boton(this, texto, alto = 36, tam = 14f).apply { setOnClickListener { alTocar() } }

    /** Primer toque: graba en la caché; segundo: para y envía. */
    private fun grabar(boton: Button) {
        // A recorder in progress means this is the second tap: stop and send.
        val g = grabadora
        if (g != null) {
            // State is cleared before stop, so the button is reset even if stopping fails.
            grabadora = null
            boton.text = "🎙"
            // MediaRecorder.stop throws when nothing usable was recorded; that case is caught and
            // the file is dropped.
            val ok = runCatching { g.stop() }.isSuccess
            g.release()
            val f = voz ?: return
            if (!ok) { f.delete(); return }
            lifecycleScope.launch {
                // The file is deleted after sending, whatever the result; any error is shown under
                // the sheet.
                estadoHoja.text = Mensajeria.enviar(this@MainActivity, para, f, null) ?: ""
                f.delete()
            }
            return
        }
        // Without the microphone permission the tap only requests it; recording starts on a later
        // tap.
        if (!tiene(Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            return
        }
        // The timestamp gives each note its own file in the cache directory.
        val f = File(cacheDir, "voz-${System.currentTimeMillis()}.m4a")
        // The constructor taking a Context exists from API 31; the no-argument one is used before
        // that.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
        try {
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
        } catch (_: Exception) {
            // On any setup error the recorder is released and the state is not armed.
            r.release(); estadoHoja.text = "No se pudo grabar"; return
        }
        grabadora = r
        voz = f
        boton.text = "■"
    }
}
