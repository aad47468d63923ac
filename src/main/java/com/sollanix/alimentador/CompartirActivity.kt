/*
 * Handles images and videos shared from other apps. If no identity is saved, it shows a prompt
 * that opens MainActivity; if nothing usable arrived, it shows a toast and closes. Otherwise it
 * shows FormularioEnvio. On submit, a coroutine runs Subidas.preparar, updates the status line
 * with its progress, reports the prepared count in a toast and closes the activity.
 */
package com.sollanix.alimentador

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Destino de la hoja de compartir de Android. Recibe videos y fotos y,
 * con la identidad ya guardada, los prepara para subirlos en segundo plano.
 */
class CompartirActivity : AppCompatActivity() {

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        val llegaron = recibidos(intent)
        val raiz = Ui.columna(this, 20)
        setContentView(raiz)
        // Each edge gets 20 dp plus its system bar inset. For example, a 24 px status bar gives a
        // top padding of dp(20) + 24.
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { v, insets ->
            val barras = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(Ui.dp(this, 20) + barras.left, Ui.dp(this, 20) + barras.top,
                Ui.dp(this, 20) + barras.right, Ui.dp(this, 20) + barras.bottom)
            insets
        }

        val ident = Config.leer(this)
        // The identity check runs before the empty check, so a user with no saved identity sees
        // this prompt even when the share carried no files.
        if (ident == null) {
            raiz.addView(Ui.texto(this, "Primero entra a tu estudio", 18f, negrita = true))
            raiz.addView(Ui.separar(this, Ui.texto(this,
                "Abre la app, pega el enlace que te mandó la producción y escribe tu nombre.",
                15f, Ui.SUAVE), 8))
            val ir = Ui.boton(this, "Abrir Antena Viva", Ui.AZUL)
            raiz.addView(Ui.separar(this, ir, 16))
            ir.setOnClickListener {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            // The shared URIs are not used on this path, and the activity stays open until the
            // button is pressed.
            return
        }

        if (llegaron.isEmpty()) {
            Toast.makeText(this, "No llegó ningún video ni foto.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val lineaEstado = Ui.texto(this, "", 14f, Ui.SUAVE)
        val form = FormularioEnvio(this, llegaron, { lista, nombres ->
            mostrar(lineaEstado, "Preparando…")
            // lifecycleScope cancels this coroutine if the activity is destroyed, in which case
            // neither the toast nor finish() runs.
            lifecycleScope.launch {
                // The callback receives the item number and the total, for example "Preparando 2
                // de 5…". A return value of 0 selects the error toast.
                val n = Subidas.preparar(this@CompartirActivity, llegaron, lista, nombres) { cual, de ->
                    mostrar(lineaEstado, "Preparando $cual de $de…")
                }
                Toast.makeText(this@CompartirActivity,
                    if (n > 0) "Subiendo $n a ${FormularioEnvio.nombreLista(lista)} en segundo plano"
                    else "No se pudo leer el archivo",
                    Toast.LENGTH_LONG).show()
                finish()
            }
        }, { finish() })
        val contenido = Ui.columna(this, 0)
        contenido.addView(form.vista())
        contenido.addView(Ui.separar(this, lineaEstado, 10))
        contenido.addView(Ui.separar(this,
            Ui.texto(this, "Enviando como ${ident.nombre}", 13f, Ui.SUAVE), 8))
        // Only this ScrollView is scrollable, so the status line and identity label scroll
        // together with the form.
        raiz.addView(ScrollView(this).apply { addView(contenido) })
    }

    /**
     * ACTION_SEND carries a single EXTRA_STREAM and ACTION_SEND_MULTIPLE carries a list. API 33+
     * uses the typed getters, and any other action yields an empty list.
     */
    private fun recibidos(i: Intent): List<Uri> = when (i.action) {
        Intent.ACTION_SEND -> {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
            listOfNotNull(uri)
        }
        Intent.ACTION_SEND_MULTIPLE -> {
            val lista = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            lista.orEmpty()
        }
        else -> emptyList()
    }

    private fun mostrar(t: TextView, texto: String) { t.text = texto }
}
