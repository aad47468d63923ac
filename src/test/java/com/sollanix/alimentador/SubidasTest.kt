package com.sollanix.alimentador

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.EditText
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class SubidasTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servidor = MockWebServer()
    /** Answers each piece with the next code given, 200 once they run out. */
    private val codigos = ArrayDeque<Int>()
    private val fases = mutableListOf<String?>()

    @Before fun antes() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(codigos.removeFirstOrNull() ?: 200)
        }
        servidor.start()
        Config.guardar(app, servidor.url("/mixer/").toString(), "C 1", "Ana")
    }

    @After fun despues() = servidor.shutdown()

    private fun compartir(accion: String, uris: List<Uri>) = Robolectric.buildActivity(CompartirActivity::class.java,
        Intent(accion).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))).setup().get()

    private fun archivo(largo: Int) = File(app.filesDir, "sub1-clip.mov").apply { writeBytes(ByteArray(largo) { it.toByte() }) }

    private fun resultado(f: File): Result {
        var r: Result? = null
        // Off the main thread, as WorkManager runs it, so that the main looper can deliver callbacks.
        val hilo = thread { runTest {
            r = TestListenableWorkerBuilder.from(app, SubidaWorker::class.java)
                .setInputData(workDataOf("id" to "sub1", "nombre" to "clip.mov", "archivo" to f.absolutePath, "lista" to "broll", "tipo" to "video/quicktime"))
                .setProgressUpdater { _, _, d -> fases += d.getString("fase"); SettableFuture.create<Void>().apply { set(null) } }
                .build().doWork()
        } }
        assertTrue(esperar { !hilo.isAlive })
        return r!!
    }

    private fun piezas() = generateSequence { servidor.takeRequest(0, TimeUnit.SECONDS) }
        .map { it.requestUrl!!.queryParameter("n")!!.toInt() }.toList()

    @Test fun sharedFilesGoThroughTheFormAndQueueOneUploadEach() {
        val uris = listOf("clip.mp4", "foto.jpg").map { n -> Uri.fromFile(File(app.cacheDir, n).apply { writeText(n) }) }
        val act = compartir(Intent.ACTION_SEND_MULTIPLE, uris)
        assertTrue(act.textos().containsAll(listOf("Enviar 2 archivos", "clip.mp4", "foto.jpg", "Enviando como Ana")))
        act.todas<EditText>()[0].setText("Gol ")
        act.tocar("B-roll")
        act.tocar("Enviar")
        assertTrue(esperar { act.isFinishing })
        val datos = WorkManager.getInstance(app).getWorkInfosByTag("subida").get()
            .map { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(it.id.toString())!!.input }
        assertEquals(setOf("Gol", "foto.jpg"), datos.map { it.getString("nombre") }.toSet())
        for (d in datos) {
            assertEquals("broll", d.getString("lista"))
            val copia = File(d.getString("archivo")!!)
            assertTrue(copia.name.startsWith(d.getString("id")!!))
            assertEquals(if (copia.name.endsWith("mp4")) "clip.mp4" else "foto.jpg", copia.readText())
        }
    }

    @Test fun withoutIdentityAskToEnterAndAnEmptyShareCloses() {
        assertTrue(compartir(Intent.ACTION_SEND_MULTIPLE, emptyList()).isFinishing)
        app.getSharedPreferences("alimentador", 0).edit().clear().commit()
        val act = compartir(Intent.ACTION_SEND_MULTIPLE, listOf(Uri.parse("file:///x.mp4")))
        assertTrue("Primero entra a tu estudio" in act.textos())
    }

    @Test fun uploadSendsEveryPieceThenDeletesTheFile() {
        val f = archivo(SubidaWorker.PEDAZO + 5)
        assertEquals(Result.success(workDataOf("ok" to true)), resultado(f))
        val a = servidor.takeRequest(); val b = servidor.takeRequest()
        assertEquals("/mixer/api/alimentador/subida_parte", a.requestUrl!!.encodedPath)
        for ((pedido, n) in listOf(a to 0, b to 1)) {
            val u = pedido.requestUrl!!
            assertEquals(listOf("sub1", "$n", "2", "broll", "[Ana] clip.mov", "C 1"),
                listOf("id", "n", "total", "lista", "nombre", "s").map { u.queryParameter(it) })
        }
        assertEquals(listOf(SubidaWorker.PEDAZO.toLong(), 5L), listOf(a.bodySize, b.bodySize))
        assertFalse(f.exists())
    }

    @Test fun aFailedRunResumesFromTheSavedPiece() {
        val f = archivo(SubidaWorker.PEDAZO + 5)
        codigos += listOf(200, 500, 500, 500)
        assertEquals(Result.retry(), resultado(f))
        assertTrue(f.exists())
        assertEquals(Result.success(workDataOf("ok" to true)), resultado(f))
        assertEquals(listOf(0, 1, 1, 1, 1), piezas())
    }

    @Test fun conflictStartsAgainAndForbiddenStops() {
        codigos += listOf(200, 409)
        resultado(archivo(SubidaWorker.PEDAZO + 5))
        assertEquals(listOf(0, 1, 0, 1), piezas())

        codigos += listOf(403)
        val f = archivo(10)
        assertEquals("el enlace ya no es válido. Pide uno nuevo a la producción", resultado(f).outputData.getString("error"))
        assertEquals(listOf(0), piezas())
        assertFalse(f.exists())
    }

    @Test fun videosOver720pAreCompressedOnlyWithTheSettingOn() {
        val f = archivo(100)
        ShadowMediaMetadataRetriever.addMetadata(f.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(f.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        assertTrue(Compresor.conviene(f))
        assertFalse(Compresor.conviene(File(app.filesDir, "no-existe.mp4")))

        Config.ponerComprimir(app, false)
        resultado(f)
        assertFalse("Comprimiendo" in fases)

        Config.ponerComprimir(app, true)
        resultado(archivo(100))
        // The codecs are a device's: here compression fails, and the original goes up instead.
        assertTrue("Comprimiendo" in fases)
        assertEquals(2, servidor.requestCount)
    }
}
