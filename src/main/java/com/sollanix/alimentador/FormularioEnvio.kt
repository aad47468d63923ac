/*
 * Builds the send form for a batch of shared URIs: two toggle buttons that choose the list ("pase"
 * or "broll"), one text field per URI seeded from Subidas.nombreDe, and Enviar and Cancelar
 * buttons that hand the result to the callbacks. The chosen list is kept in the instance field
 * lista, which the toggle clicks change and Enviar reads. Fields are built in uris order, so the
 * names passed to alEnviar line up index for index with uris.
 */
package com.sollanix.alimentador

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

/** Formulario de envío: la lista (Pases o B-roll) y un nombre por archivo. */
class FormularioEnvio(
    private val ctx: Context,
    private val uris: List<Uri>,
    private val alEnviar: (lista: String, nombres: List<String>) -> Unit,
    private val alCancelar: () -> Unit,
) {
    companion object {
        /**
         * Any value other than "broll", including "pase", is shown as "Pases".
         */
        fun nombreLista(lista: String): String = if (lista == "broll") "B-roll" else "Pases"
    }

    /**
     * Default list, so Enviar works even if no toggle is tapped.
     */
    private var lista = "pase"

    fun vista(): View {
        val col = Ui.columna(ctx, 0)
        col.addView(Ui.texto(ctx, if (uris.size == 1) "Enviar 1 archivo" else "Enviar ${uris.size} archivos", 18f, negrita = true))
        val listas = Ui.fila(ctx)
        val botones = mutableMapOf<String, Button>()
        // Repaints every toggle: the selected one gets a blue background with no border, the rest
        // get the panel color with a border.
        fun marcar() = botones.forEach { (l, b) ->
            val color = if (l == lista) Ui.AZUL else Ui.PANEL2
            b.background = Ui.fondo(ctx, color, 12, if (l == lista) null else Ui.BORDE)
        }
        for (l in listOf("pase", "broll")) {
            val b = Ui.boton(ctx, nombreLista(l))
            // The click updates lista first, so marcar sees the new choice.
            b.setOnClickListener { lista = l; marcar() }
            botones[l] = b
            listas.addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = Ui.dp(ctx, 8) })
        }
        // Initial paint so the default list already looks selected.
        marcar()
        col.addView(Ui.separar(ctx, listas, 12))
        val campos = uris.map { Ui.campo(ctx, Subidas.nombreDe(ctx, it)) }
        campos.forEach { col.addView(Ui.separar(ctx, it, 8)) }
        val enviar = Ui.boton(ctx, "Enviar", Ui.AZUL)
        // Texts are read at click time, so edits made up to the tap are sent.
        enviar.setOnClickListener { alEnviar(lista, campos.map { it.text.toString() }) }
        col.addView(Ui.separar(ctx, enviar, 16))
        val cancelar = Ui.boton(ctx, "Cancelar")
        cancelar.setOnClickListener { alCancelar() }
        col.addView(Ui.separar(ctx, cancelar, 8))
        return col
    }
}
