package com.sollanix.alimentador

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * El estudio web dentro de la app, montado en la caja. La página habla con la
 * app por las puertas alimentadorou:, que solo se atienden desde la base del
 * estudio.
 */
class EstudioWeb(
    private val act: AppCompatActivity,
    private val caja: FrameLayout
) {
    private var web: WebView? = null

    /** El botón Subir: "pase" o "broll" (alimentadorou://subir?lista). */
    var alSubir: (lista: String) -> Unit = {}

    /** Puerta alimentadorou://entrar. */
    var alEntrar: () -> Unit = {}

    /** Cámara encendida o apagada (alimentadorou://camara?on=…). */
    var alCamara: (on: Boolean) -> Unit = {}

    /** Puerta alimentadorou://oscuro. */
    var alOscurecer: () -> Unit = {}

    /** Puerta alimentadorou://enlace, solo en la caja de cámara. */
    var alEnlace: () -> Unit = {}

    /** Aire encendido o apagado (alimentadorou://aire?on=…). */
    var alAire: (on: Boolean) -> Unit = {}

    /** Puerta alimentadorou://salircamara, solo en la caja de cámara. */
    var alSalirCamara: () -> Unit = {}

    private var camara: String? = null
    /** Audio nativo: vive mientras la caja (cerrar lo cierra). */
    private var audio: AudioApp? = null
    /** Base del estudio: si no cambia, ir() cambia de parte con AV_IR sin recargar. */
    private var base = ""

    /** Hay un estudio abierto. */
    val abierto: Boolean get() = web != null

    /** Abre la caja de cámara con la url dada, siempre desde cero. */
    fun irCamara(baseEstudio: String, url: String) {
        cerrar()
        base = baseEstudio
        camara = url
        crear().loadUrl(url)
    }

    /** Pide al estudio achicar o crecer (AV_MINI). */
    fun mini(si: Boolean) {
        web?.evaluateJavascript("window.AV_MINI && window.AV_MINI($si)", null)
    }

    /** Avisa al estudio del sonido (AV_SONIDO). */
    fun sonido() {
        web?.evaluateJavascript("window.AV_SONIDO && window.AV_SONIDO()", null)
    }

    /**
     * Activity result launchers must be registered before the activity is started, so this object
     * has to be built early, for example in onCreate.
     */
    private val permisos = act.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { darPermiso() }

    private var pedido: PermissionRequest? = null

    private fun tiene(p: String) =
        ContextCompat.checkSelfPermission(act, p) == PackageManager.PERMISSION_GRANTED

    /** Concede solo los recursos cuyo permiso de Android ya está dado. */
    private fun darPermiso() {
        // The request is taken and cleared first, so a second result callback finds nothing to
        // grant.
        val r = pedido ?: return
        pedido = null
        // The dialog's result is ignored; the current Android permissions are checked again, so a
        // partial grant yields only the allowed resources.
        val dar = r.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && tiene(Manifest.permission.CAMERA) ||
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && tiene(Manifest.permission.RECORD_AUDIO)
        }
        if (dar.isEmpty()) r.deny() else r.grant(dar.toTypedArray())
    }

    private val permisoUbicacion = act.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        ubicacion?.invoke()
        ubicacion = null
    }
    private var ubicacion: (() -> Unit)? = null

    private val elegirArchivos = act.registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        archivos?.onReceiveValue(uris.toTypedArray())
        // A cancelled picker gives an empty list, so the page gets an empty array.
        archivos = null
    }
    private var archivos: ValueCallback<Array<Uri>>? = null

    /** Abre el estudio en la parte pedida, o cambia de parte si ya está abierto en la misma base. */
    fun ir(baseEstudio: String, parte: String) {
        val w = web
        // Only an open studio on the same base and outside the camera box changes part in place;
        // the camera box, or a different base, always reloads from scratch.
        if (w != null && base == baseEstudio && camara == null) {
            // JSONObject.quote escapes the part as a JS string literal, so quotes in it cannot
            // break out of the call.
            w.evaluateJavascript("window.AV_IR && window.AV_IR(${JSONObject.quote(parte)})", null)
            return
        }
        base = baseEstudio
        cerrar()
        crear().loadUrl("$base#$parte")
    }

    fun cerrar() {
        // Si había estudio, la hoja se entera de que cámara y aire se apagan.
        if (web != null) {
            alCamara(false)
            alAire(false)
        }
        audio?.cerrar()
        audio = null
        camara = null
        // The view leaves the box before it is destroyed.
        web?.let { caja.removeView(it); it.destroy() }
        web = null
    }

    /** Une un AudioApp nuevo con la página por un canal de mensajes:
     *  el puerto 0 queda en la app y el puerto 1 se manda a la página. */
    private fun abrirAudio(v: WebView) {
        // Each audio door closes the previous AudioApp and builds a new channel.
        audio?.cerrar()
        val ports = v.createWebMessageChannel()
        // Posting can fail once the port is closed; the failure is ignored.
        val app = AudioApp(act) { m -> runCatching { ports[0].postMessage(WebMessage(m)) } }
        audio = app
        ports[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(port: WebMessagePort?, message: WebMessage?) {
                message?.data?.let(app::recibir)
            }
        })
        // The target origin limits delivery of port 1 to pages of that origin.
        v.postWebMessage(
            WebMessage("av-audio", arrayOf(ports[1])),
            Uri.parse("https://estudio.example")
        )
    }

    /** Vuelve a montar la caja (cámara o estudio) tras perder el renderer. */
    fun recargar(parte: String) {
        // Base and camera are read before cerrar() clears the camera URL.
        val baseEstudio = base; val url = camara
        if (url != null) {
            irCamara(baseEstudio, url)
        } else {
            cerrar(); base = ""
            // With an empty base nothing is reopened and the box stays closed.
            if (baseEstudio.isNotEmpty()) ir(baseEstudio, parte)
        }
    }

    private fun crear(): WebView {
        // crear() does not remove an earlier view; callers run cerrar() first.
        val w = WebView(act)
        web = w
        w.setBackgroundColor(Color.parseColor("#080D16"))
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = "$userAgentString EstudioApp/3.6"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val url = r.url
                val dentro = v.url?.startsWith(base) == true
                if (url.scheme == "alimentadorou") {
                    // Puertas de la app: solo en el marco principal y desde la base del estudio.
                    if (r.isForMainFrame && dentro && url.host == "aire")
                        alAire(url.getQueryParameter("on") == "1")
                    if (r.isForMainFrame && dentro && url.host == "audio")
                        abrirAudio(v)
                    if (r.isForMainFrame && dentro && camara != null && url.host == "enlace")
                        alEnlace()
                    if (r.isForMainFrame && dentro && url.host == "camara")
                        alCamara(url.getQueryParameter("on") == "1")
                    // Estas exigen además un gesto del usuario.
                    if (r.isForMainFrame && dentro && r.hasGesture()) when (url.host) {
                        "entrar" -> alEntrar()
                        // "subir" sin lista = pase.
                        "subir" -> alSubir(
                            if (url.getQueryParameter("lista") == "broll") "broll" else "pase")
                        "oscuro" -> alOscurecer()
                        "salircamara" -> if (camara != null) alSalirCamara()
                    }
                    // A door URL is always consumed, even when refused, so it never loads.
                    return true
                }
                if (!r.isForMainFrame) // subrecursos: solo https, about, blob y data
                    // Returning true blocks the subresource.
                    return url.scheme != "https" && url.scheme != "about"
                        && url.scheme != "blob" && url.scheme != "data"
                val s = url.toString()
                // URLs under the base stay in this WebView; all others never load here.
                if (s.startsWith(base)) return false // dentro del estudio
                try {
                    // Fuera del estudio: solo https, mailto y whatsapp se abren afuera.
                    if (url.scheme == "https" || url.scheme == "mailto" || url.scheme == "whatsapp")
                        act.startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (_: Exception) { }
                return true
            }

            override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
                // The part is the text after '#', or "estudio" if there is no '#' or no URL;
                // "base#grabar" gives "grabar".
                val parte = v.url?.substringAfter('#', "estudio") ?: "estudio"
                // Se recarga fuera del callback: cerrar() destruye esta WebView.
                v.post { recargar(parte) }
                // Returning true keeps the app process alive after the renderer dies.
                return true
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            /** Solo el origen del estudio. */
            private fun delEstudio(o: String?) = o?.trimEnd('/') == "https://estudio.example"

            /** Pide a Android los permisos que falten antes de conceder cámara o micrófono. */
            override fun onPermissionRequest(r: PermissionRequest) {
                if (!delEstudio(r.origin?.toString())) { r.deny(); return }
                // Only one request waits at a time; an earlier pending one is denied.
                pedido?.deny(); pedido = r
                val falta = mutableListOf<String>()
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in r.resources && !tiene(Manifest.permission.CAMERA))
                    falta += Manifest.permission.CAMERA
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in r.resources && !tiene(Manifest.permission.RECORD_AUDIO))
                    falta += Manifest.permission.RECORD_AUDIO
                // With nothing missing, it is granted at once without showing a dialog.
                if (falta.isEmpty()) darPermiso() else permisos.launch(falta.toTypedArray())
            }

            override fun onPermissionRequestCanceled(r: PermissionRequest) {
                if (pedido == r) pedido = null
            }

            /** Ubicación solo para el origen del estudio. */
            override fun onGeolocationPermissionsShowPrompt(
                origen: String, cb: GeolocationPermissions.Callback
            ) {
                if (!delEstudio(origen)) { cb.invoke(origen, false, false); return }
                if (tiene(Manifest.permission.ACCESS_COARSE_LOCATION)) { cb.invoke(origen, true, false); return }
                // The permission is read again when the result arrives; a newer prompt replaces
                // any waiting callback.
                ubicacion = { cb.invoke(origen, tiene(Manifest.permission.ACCESS_COARSE_LOCATION), false) }
                permisoUbicacion.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            }

            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
            ): Boolean {
                // A chooser still waiting is answered with null, which WebView treats as
                // cancelled, before the new callback is stored.
                archivos?.onReceiveValue(null)
                archivos = cb
                val tipos = p.acceptTypes.flatMap { it.split(",") }.map { it.trim() }
                    .filter { "/" in it }  // solo tipos MIME con barra; si no queda ninguno, */*
                return try {
                    elegirArchivos.launch(tipos.ifEmpty { listOf("*/*") }.toTypedArray())
                    true
                } catch (e: Exception) { archivos = null; false }
            }
        }
        caja.addView(w, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        return w
    }
}
