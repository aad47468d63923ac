/*
 * Builds the app's dark-themed Android views in code, with no layout XML. A fixed color palette, a
 * dp-to-pixel converter and factories for columns, rows, text, fields, buttons and small tags make
 * up the toolkit. Every size goes through dp so spacing scales with screen density. Every framed
 * background comes from fondo, which rounds the corners and can add a one-dp border. separar then
 * gives any built view full-width params with a top margin for stacking in a vertical column.
 */
package com.sollanix.alimentador

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Constructores de UI mínimos (sin dependencias) con la paleta oscura. */
@Suppress("DEPRECATION")
object Ui {
    val FONDO = Color.parseColor("#0D1017")
    val PANEL = Color.parseColor("#161A23")
    val PANEL2 = Color.parseColor("#1D2230")
    val BORDE = Color.parseColor("#2A3040")
    val TEXTO = Color.parseColor("#E9ECF2")
    val SUAVE = Color.parseColor("#8D95A8")
    val AZUL = Color.parseColor("#3E8EF7")
    val ROJO = Color.parseColor("#E5484D")
    val VERDE = Color.parseColor("#30A46C")
    val AMARILLO = Color.parseColor("#F5C415")

    /**
     * Scales by the screen density, and toInt truncates the result, so at density 1.5, 7 dp gives
     * 10.5 and then 10 px.
     */
    fun dp(ctx: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    /**
     * radio is in dp, the stroke is always 1 dp wide, and a null borde draws no stroke at all.
     */
    fun fondo(ctx: Context, color: Int, radio: Int = 12, borde: Int? = BORDE): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(ctx, radio).toFloat()
            if (borde != null) setStroke(dp(ctx, 1), borde)
        }

    fun columna(ctx: Context, espacio: Int = 12): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, espacio), dp(ctx, espacio), dp(ctx, espacio), dp(ctx, espacio))
        }

    fun texto(ctx: Context, t: String, tam: Float = 15f, color: Int = TEXTO, negrita: Boolean = false): TextView =
        TextView(ctx).apply {
            text = t; setTextColor(color); textSize = tam
            // Passes the current typeface so the family is kept and only the bold style is added.
            if (negrita) setTypeface(typeface, Typeface.BOLD)
            setLineSpacing(0f, 1.15f)
        }

    fun campo(ctx: Context, pista: String, multilinea: Boolean = false): EditText =
        EditText(ctx).apply {
            hint = pista; setHintTextColor(SUAVE); setTextColor(TEXTO)
            background = fondo(ctx, PANEL2, 8)
            setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
            // Multiline fields use the URI variation plus the multi-line flag, while single-line
            // fields capitalize each word.
            inputType = if (multilinea) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }

    fun boton(ctx: Context, t: String, color: Int = PANEL2, alto: Int = 52, tam: Float = 16f): Button =
        Button(ctx).apply {
            text = t; isAllCaps = false; setTextColor(Color.WHITE); textSize = tam
            setTypeface(typeface, Typeface.BOLD)
            // Colors are compared as ints, so any button whose color equals PANEL2 gets the BORDE
            // stroke and every other color is borderless.
            background = fondo(ctx, color, 12, if (color == PANEL2) BORDE else null)
            minHeight = dp(ctx, alto)
            // Clearing the state list animator removes the default press elevation animation.
            stateListAnimator = null
        }

    fun etiqueta(ctx: Context, t: String, color: Int): TextView =
        TextView(ctx).apply {
            text = t; setTextColor(Color.WHITE); textSize = 11f
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.05f
            background = fondo(ctx, color, 4, null)
            setPadding(dp(ctx, 7), dp(ctx, 2), dp(ctx, 7), dp(ctx, 2))
        }

    /**
     * Replaces any layout params v already had, and needs a LinearLayout parent. It returns the
     * same view so it can be used inline.
     */
    fun separar(ctx: Context, v: View, arriba: Int = 10): View {
        v.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(ctx, arriba) }
        return v
    }

    /**
     * Unlike columna, the row gets no padding.
     */
    fun fila(ctx: Context): LinearLayout =
        LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
}
