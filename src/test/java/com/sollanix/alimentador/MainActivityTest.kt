package com.sollanix.alimentador

import android.Manifest
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Base64
import android.webkit.WebMessage
import android.webkit.WebView
import android.widget.EditText
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val estudio = "https://estudio-nube.example/estudio/radio-sur/"

    @Before fun antes() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun entrar(enlace: String, nombre: String): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val campos = act.todas<EditText>()
        campos[0].setText(enlace)
        campos[1].setText(nombre)
        act.tocar("Entrar")
        return act
    }

    private fun MainActivity.web() = todas<WebView>().single()
    private fun MainActivity.puerta(url: String, gesto: Boolean = true) =
        shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), pedido(url, gesto))

    @Test fun producerLinkSavesIdentityAndShowsMainScreen() {
        val act = entrar("Te mandamos esto: https://emisora.example/mixer/alimentador?s=ABC123 ¡suerte!", " Ana ")
        val cfg = Config.leer(app)!!
        assertEquals("https://emisora.example/mixer/" to "ABC123", cfg.base to cfg.codigo)
        assertEquals("Ana", cfg.nombre)
        assertTrue(act.textos().containsAll(listOf("Enviando como Ana", "a https://emisora.example/mixer/", "Mensajes ▴")))
        assertEquals("https://emisora.example/mixer/alimentador?s=ABC123", Config.enlaceGuardado(app))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("actualizar-app").get().size)
    }

    @Test fun refusedLinkOrBlankNameSavesNothing() {
        val act = entrar("https://emisora.example/mixer/otra?s=ABC", "Ana")
        assertTrue("Ese enlace no sirve: pega el que te mandó la producción." in act.textos())
        val act2 = entrar("https://emisora.example/mixer/alimentador?s=ABC", "  ")
        assertTrue("Escribe tu nombre." in act2.textos())
        assertNull(Config.leer(app))
        assertNull(Config.leerCamara(app))
    }

    @Test fun guestLinkOpensCameraBoxAndServiceFollowsCameraAndAir() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val act = entrar("${estudio}invitado?s=sesion_12345", "Cámara 2")
        val cam = Config.leerCamara(app)!!
        assertTrue(cam.activa)
        assertEquals("${estudio}invitado?s=sesion_12345#camara=C%C3%A1mara%202&mic=1", cam.url)
        assertEquals(cam.url, shadowOf(act.web()).lastLoadedUrl)

        act.puerta("alimentadorou://camara?on=1", gesto = false)
        assertEquals(EnVivoService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue("CÁMARA" in act.textos())
        act.puerta("alimentadorou://aire?on=1")
        act.puerta("alimentadorou://camara?on=0")
        assertTrue("AL AIRE" in act.textos() && "CÁMARA" !in act.textos())
        assertNull(shadowOf(app).nextStoppedService)
        act.puerta("alimentadorou://aire?on=0")
        assertEquals(EnVivoService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // Leaving the camera box: the camera is no longer active and the entry screen shows.
        act.puerta("alimentadorou://salircamara")
        assertFalse(Config.leerCamara(app)!!.activa)
        assertTrue(act.todas<WebView>().isEmpty() && "Entrar" in act.textos())
    }

    @Test fun studioDoorsAreServedOnlyFromTheStudioWithAGesture() {
        val act = entrar("${estudio}alimentador?s=XYZ", "Ana")
        assertEquals("${estudio}#estudio", shadowOf(act.web()).lastLoadedUrl)

        // subir without a gesture is refused; with one, the picker opens.
        assertTrue(act.puerta("alimentadorou://subir?lista=broll", gesto = false))
        assertNull(shadowOf(act).nextStartedActivityForResult)
        act.puerta("alimentadorou://subir?lista=broll")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(act).nextStartedActivityForResult.intent.action)

        // Pages inside the base load here; a link outside it opens elsewhere, never here.
        assertFalse(act.puerta("${estudio}grabar"))
        assertTrue(act.puerta("https://otro.example/x"))
        assertEquals("https://otro.example/x", shadowOf(act).nextStartedActivity.dataString)

        // A door from another page is refused.
        act.web().loadUrl("https://otro.example/")
        act.puerta("alimentadorou://entrar")
        assertFalse("Entrar" in act.textos())
        act.web().loadUrl("${estudio}#estudio")
        act.puerta("alimentadorou://entrar")
        assertTrue("Entrar" in act.textos())
    }

    @Test fun audioDoorListsDevicesAndPlaysToTheChosenOutput() {
        val am = app.getSystemService(AudioManager::class.java)
        val altavoz = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        // Robolectric's builder gives input devices only the types of outputs.
        shadowOf(am).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build()))
        shadowOf(am).setOutputDevices(listOf(altavoz))
        val act = entrar("${estudio}alimentador?s=XYZ", "Ana")
        act.puerta("alimentadorou://audio", gesto = false)
        val pagina = shadowOf(act.web()).createdPorts.last()[1]

        pagina.postMessage(WebMessage("""{"cmd":"listar"}"""))
        val lista = JSONObject(pagina.receivedMessages.last())
        assertEquals("USB", lista.getJSONArray("entradas").getJSONObject(0).getString("nombre"))
        assertEquals("Altavoz del celular", lista.getJSONArray("salidas").getJSONObject(0).getString("nombre"))

        val escritos = mutableListOf<Int>()
        ShadowAudioTrack.addAudioDataListener { _, datos, _ -> escritos += datos.size }
        pagina.postMessage(WebMessage("P" + Base64.encodeToString(ByteArray(64), Base64.NO_WRAP)))
        assertTrue(escritos.isEmpty())  // no output chosen yet
        pagina.postMessage(WebMessage("""{"cmd":"salida","id":${altavoz.id}}"""))
        assertEquals(altavoz.id, JSONObject(pagina.receivedMessages.last()).getInt("salida"))
        pagina.postMessage(WebMessage("P" + Base64.encodeToString(ByteArray(64), Base64.NO_WRAP)))
        assertEquals(listOf(64), escritos)
    }
}
