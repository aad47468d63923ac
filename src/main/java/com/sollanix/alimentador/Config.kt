/*
 * Keeps the phone's settings in the private preferences file "alimentador": the feeder link as a
 * base and code, a name, a compression flag and a "via" value, plus a saved camera session and a
 * one-use secret. interpretar and deInvitado turn pasted links into base and token pairs, which
 * guardar and guardarCamara store. leer only yields settings once base, code and a non-blank name
 * are all stored. usarSecreto can return a secret only after nuevoReto has stored one, and it
 * removes it on every call.
 */
package com.sollanix.alimentador

import android.content.Context
import android.net.Uri
import java.security.MessageDigest
import java.security.SecureRandom

/** Configuración persistida del móvil. */
object Config {
    const val BASE = "https://emisora.example/mixer/"
    private const val PREFS = "alimentador"

    data class Datos(
        val base: String,
        val codigo: String,
        val nombre: String,
        val comprimir: Boolean,
        val via: String,
    ) {
        /** Enviamos por la nube si el enlace es un estudio del servicio. */
        val nube get() = base.startsWith("https://estudio-nube.example/estudio/")
    }

    /**
     * Returns null if base or code is missing or the name is blank; otherwise comprimir defaults
     * to true and via to "enlace".
     */
    fun leer(ctx: Context): Datos? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val base = sp.getString("base", null) ?: return null
        val codigo = sp.getString("codigo", null) ?: return null
        val nombre = sp.getString("nombre", "") ?: ""
        if (nombre.isBlank()) return null
        return Datos(base, codigo, nombre, sp.getBoolean("comprimir", true), sp.getString("via", "enlace") ?: "enlace")
    }

    /**
     * Leaves "comprimir" untouched. The name is trimmed, so a name of only spaces is stored as
     * blank and leer then returns null.
     */
    fun guardar(ctx: Context, base: String, codigo: String, nombre: String, via: String = "enlace") {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("base", base)
            .putString("codigo", codigo)
            .putString("nombre", nombre.trim())
            .putString("via", via)
            .apply()
    }

    fun nombreGuardado(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("nombre", "") ?: ""

    fun enlaceGuardado(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val base = sp.getString("base", null) ?: return ""
        val codigo = sp.getString("codigo", null) ?: return ""
        return base + "alimentador?s=" + codigo
    }

    // Base de un estudio del servicio: https://estudio-nube.example/estudio/CODIGO/
    private val BASE_ESTUDIO = Regex("^https://estudio-nube\\.example/estudio/[a-z0-9][a-z0-9-]{1,30}/$")

    /**
     * Reto de un solo uso: guarda 32 octetos al azar (en hex) como secreto y
     * devuelve su SHA-256 en hex.
     */
    fun nuevoReto(ctx: Context): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // The secret is kept as 64 lowercase hex characters, and the hash below is taken over the
        // bytes of that hex text, not over the raw random bytes.
        val secreto = bytes.joinToString("") { "%02x".format(it) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("secreto", secreto).apply()
        val sha = MessageDigest.getInstance("SHA-256").digest(secreto.toByteArray())
        return sha.joinToString("") { "%02x".format(it) }
    }

    /** Devuelve el secreto guardado y lo borra: sólo se usa una vez. */
    fun usarSecreto(ctx: Context): String? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val secreto = sp.getString("secreto", null)
        // The key is removed even when absent, so a second call returns null.
        sp.edit().remove("secreto").apply()
        return secreto
    }

    fun deInvitado(texto: String): Pair<String, String>? {
        // For example, ".../estudio/abc/invitado?s=Tok_12345&x=1" gives the studio base ending in
        // "abc/" and the token "Tok_12345", and any "&..." tail is ignored.
        val m = Regex("^(https://estudio-nube\\.example/estudio/[a-z0-9][a-z0-9-]{1,30}/)invitado\\?s=([A-Za-z0-9_-]{8,80})(?:&.*)?$")
            .find(texto.trim()) ?: return null
        return m.groupValues[1] to m.groupValues[2]
    }

    fun esEstudio(base: String): Boolean = BASE_ESTUDIO.matches(base)

    /**
     * Cámara guardada: estudio, sesión, nombre y micro. El nombre y el micro
     * viajan en el fragmento de la URL.
     */
    data class Camara(val base: String, val s: String, val nombre: String, val mic: Boolean, val activa: Boolean) {
        // The name and mic flag go after "#", so they stay in the URL fragment, which the browser
        // does not send in the request.
        val url get() = base + "invitado?s=" + Uri.encode(s) + "#camara=" + Uri.encode(nombre) + "&mic=" + (if (mic) 1 else 0)
    }

    fun leerCamara(ctx: Context): Camara? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val base = sp.getString("cam_base", null) ?: return null
        // Only cam_base is required; a missing session or name becomes empty, mic defaults to true
        // and activa to false.
        return Camara(base, sp.getString("cam_s", "") ?: "", sp.getString("cam_nombre", "") ?: "", sp.getBoolean("cam_mic", true), sp.getBoolean("cam_activa", false))
    }

    fun guardarCamara(ctx: Context, c: Camara) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("cam_base", c.base).putString("cam_s", c.s).putString("cam_nombre", c.nombre)
            .putBoolean("cam_mic", c.mic).putBoolean("cam_activa", c.activa).apply()

    fun ponerComprimir(ctx: Context, valor: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("comprimir", valor).apply()
    }

    fun interpretar(enlace: String): Pair<String, String>? {
        val texto = enlace.trim()
        val idx = texto.indexOf("http").takeIf { it >= 0 } ?: return null
        // Text before the first "http" is dropped, and the link ends at the first space or
        // newline.
        val limpio = texto.substring(idx).split(" ", "\n").first()
        val uri = Uri.parse(limpio)
        val tok = uri.getQueryParameter("s")
        if (tok.isNullOrBlank()) return null
        // base = todo lo que va antes de "alimentador" en la ruta.
        val path = uri.path ?: return null
        val i = path.indexOf("alimentador")
        if (i < 0) return null
        val base = uri.scheme + "://" + uri.authority + path.substring(0, i)
        return base to tok
    }
}
