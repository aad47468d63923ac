package com.sollanix.alimentador

import android.Manifest
import android.app.NotificationManager
import android.widget.EditText
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MensajeriaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val servidor = MockWebServer()
    private val pedidos = Collections.synchronizedList(mutableListOf<RecordedRequest>())
    private val ahora = System.currentTimeMillis() / 1000
    private val mensajes = """[
        {"id":"m1-$ahora","t":$ahora,"de":"Control","para":"Ana","tipo":"texto","texto":"Cámara 2 al aire","recibidos":{"Beto":$ahora}},
        {"id":"m2-$ahora","t":$ahora,"de":"Control","para":"Beto","tipo":"texto","texto":"Para Beto","recibidos":{}}]"""
    private val actividad = Robolectric.buildActivity(MainActivity::class.java)
    /** When set, a poll is answered only once this many polls have arrived (or after 2 s). */
    private var juntos: CountDownLatch? = null

    @Before fun antes() {
        // Activities of earlier test classes were never stopped: their polling loop ends here.
        repeat(100) { Mensajeria.detener() }
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                pedidos += request
                if (request.path!!.contains("/mensajes?")) juntos?.run { countDown(); await(2, TimeUnit.SECONDS) }
                return MockResponse().setBody(if (request.path!!.contains("/mensajes?"))
                    """{"produccion":false,"mensajes":$mensajes,"presentes":[{"nombre":"Ana"},{"nombre":"Beto"}]}""" else "{}")
            }
        }
        servidor.start()
        Config.guardar(app, servidor.url("/mixer/").toString(), "C", "Ana")
    }

    @After fun despues() {
        actividad.pause().stop().destroy()
        servidor.shutdown()
    }

    private fun hechos(ruta: String) = pedidos.toList().filter { it.requestUrl!!.encodedPath.endsWith("/$ruta") }

    @Test fun messagesShowInTheSheetAndOnlyThoseForMeAreNotifiedOnce() {
        val act = actividad.setup().get()
        act.tocar("Mensajes ▴")
        assertTrue(esperar { "Cámara 2 al aire" in act.textos() })
        assertTrue(act.textos().containsAll(listOf("Control → Ana", "👍 Beto", "Para Beto")))
        val aviso = shadowOf(nm).allNotifications.single()
        assertEquals("★ Para ti · Control", aviso.extras.getString("android.title"))

        // The next poll notifies nothing again.
        nm.cancelAll()
        val polls = hechos("mensajes").size
        assertTrue(esperar { hechos("mensajes").size > polls })
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        // The notice's Recibido action, through RecibidoReceiver.
        aviso.actions[0].actionIntent.send()
        assertTrue(esperar { hechos("recibido").isNotEmpty() })
        val recibido = hechos("recibido").single().requestUrl!!
        assertEquals(listOf("m1-$ahora", "Ana", "C"), listOf("id", "n", "s").map { recibido.queryParameter(it) })

        // ✕ hides the message from the sheet.
        act.tocar("✕")
        assertTrue("Cámara 2 al aire" !in act.textos() && "Para Beto" in act.textos())
    }

    @Test fun aTextFromTheSheetReachesTheServer() {
        val act = actividad.setup().get()
        act.tocar("Mensajes ▴")
        assertTrue(esperar { Mensajeria.presentes.value == listOf("Beto") })
        act.tocar("Para: produccion")
        act.tocar("Para: todos")
        act.todas<EditText>().single().setText("Listo en 5")
        act.tocar("Enviar")
        assertTrue(esperar { hechos("mensaje").isNotEmpty() })
        val u = hechos("mensaje").single().requestUrl!!
        assertEquals(listOf("Beto", "texto", "Listo en 5", "Ana"), listOf("para", "tipo", "texto", "n").map { u.queryParameter(it) })
    }

    @Test fun aPollAndAnAcknowledgementAtOnceBeepOnceForANewMessage() {
        juntos = CountDownLatch(2)
        val tonos = ShadowToneGenerator.getPlayedTones().size
        actividad.setup()
        Mensajeria.recibido(app, "m2-$ahora")
        assertTrue(esperar { hechos("mensajes").size >= 2 && ShadowToneGenerator.getPlayedTones().size > tonos })
        Thread.sleep(500)
        assertEquals(tonos + 1, ShadowToneGenerator.getPlayedTones().size)
    }
}
