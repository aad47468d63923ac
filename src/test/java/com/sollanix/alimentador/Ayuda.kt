package com.sollanix.alimentador

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Every view under v, depth first. */
fun vistas(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

fun Activity.vistas(): List<View> = vistas(window.decorView)

/** The texts a person sees: shown TextViews, and a field's hint while it is empty. */
fun Activity.textos(): List<String> = vistas().filter { it.isShown && it is TextView }
    .map { (it as TextView).let { t -> if (t.text.isEmpty()) t.hint?.toString() ?: "" else t.text.toString() } }
    .filter { it.isNotBlank() }

inline fun <reified T : View> Activity.todas(): List<T> = vistas().filterIsInstance<T>()

/** Clicks the shown text, or the row that holds it. */
fun Activity.tocar(texto: String) {
    var v = vistas().first { it.isShown && it is TextView && it.text.toString() == texto }
    while (!v.hasOnClickListeners()) v = v.parent as View
    check(v.performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

/** Idles the main looper until cond holds or ten seconds pass. */
fun esperar(cond: () -> Boolean): Boolean {
    val fin = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < fin) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    return false
}

fun pedido(url: String, gesto: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = gesto
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
