package com.sollanix.alimentador

import android.widget.EditText
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start: MainActivity on Robolectric, the phone's stand-in. Prints the screen; given
 * -Denlace=… -Dnombre=…, types them into the entry screen, presses Entrar and prints what follows,
 * with the messages sheet open.
 * Not a test: surefire runs it only when asked for by name (-Dtest=Arranque).
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== Antena Viva ==\n" + act.textos().joinToString("\n"))
        val enlace = System.getProperty("enlace") ?: return
        val campos = act.todas<EditText>()
        campos[0].setText(enlace)
        campos[1].setText(System.getProperty("nombre") ?: "")
        act.tocar("Entrar")
        if (Config.leer(act) != null) {
            // The messages sheet, open, once the first poll of the server has answered.
            act.tocar("Mensajes ▴")
            esperar { Mensajeria.mensajes.value.orEmpty().isNotEmpty() }
        }
        println("== Entrar ==\n" + act.textos().joinToString("\n"))
    }
}
