/*
 * Robolectric tests for the update flow. A MockWebServer answers /app.apk with the APK bytes and
 * any other path with a version JSON holding versionCode, versionName, sha256 and the APK url.
 * Actualizar.direccionInfo is pointed at that server. The dispatcher reads version and sha at
 * request time, so a test can change what is announced before calling revisar. The tests cover the
 * worker's install session and the failure notice, a hash mismatch, an unchanged version, deferral
 * while the camera is active, the settings notice without install permission, and
 * InstalarReceiver's confirmation step.
 */
package com.sollanix.alimentador

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActualizarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val servidor = MockWebServer()
    private val apk = "APK 3.7".toByteArray()
    private var version = 37
    /**
     * Uppercase hex SHA-256 of apk, matching the bytes served at /app.apk until a test overrides
     * it.
     */
    private var sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }

    @Before fun antes() {
        // The test WorkManager must be set up before any worker or scheduling runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/app.apk") MockResponse().setBody(okio.Buffer().write(apk))
                else MockResponse().setBody("""{"versionCode":$version,"versionName":"3.7","sha256":"$sha","url":"${servidor.url("/app.apk")}"}""")
        }
        servidor.start()
        Actualizar.direccionInfo = servidor.url("/version.json").toString()
        // Install permission is granted by default; the settings test revokes it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After fun despues() = servidor.shutdown()

    private fun sesiones() = app.packageManager.packageInstaller.allSessions
    /**
     * single() fails when there are zero notifications or more than one.
     */
    private fun aviso() = shadowOf(nm).allNotifications.single()
    private fun abre(n: android.app.Notification) = shadowOf(n.contentIntent).savedIntent

    @Test fun theWorkerInstallsANewerVersionAndAFailedInstallIsNotified() {
        // Running the worker against the newer version must open exactly one session for this
        // package.
        assertEquals(Result.success(), runBlocking { TestListenableWorkerBuilder.from(app, ActualizarWorker::class.java).build().doWork() })
        val sesion = sesiones().single()
        assertEquals(app.packageName, sesion.appPackageName)

        // The result reaches InstalarReceiver: a failure leaves a notice that retries.
        shadowOf(app.packageManager.packageInstaller).setSessionFails(sesion.sessionId)
        // The session result arrives asynchronously, so the main looper is idled until the notice
        // appears.
        esperar { shadowOf(nm).allNotifications.isNotEmpty() }
        assertTrue(aviso().extras.getString("android.title")!!.contains("3.7"))
        // The notice's tap carries ACCION_INSTALAR, which MainActivity turns into a new install.
        assertEquals(Actualizar.ACCION_INSTALAR, abre(aviso()).action)
    }

    @Test fun aWrongShaKeepsNoApkAndTheSameVersionDownloadsNothing() {
        sha = "0".repeat(64)
        // With a hash that differs from the served APK's, revisar returns false, keeps no
        // actualizar- file and opens no session.
        assertFalse(runBlocking { Actualizar.revisar(app) })
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("actualizar-") })
        assertTrue(sesiones().isEmpty())

        // A version that is not newer makes revisar return true after fetching only the JSON: one
        // request, no APK download.
        version = 36
        val antes = servidor.requestCount
        assertTrue(runBlocking { Actualizar.revisar(app) })
        assertEquals(antes + 1, servidor.requestCount)
    }

    @Test fun withTheCameraActiveOnlyANoticeAndItsTapInstalls() {
        // A saved camera with activa true makes revisar post a notice instead of installing.
        Config.guardarCamara(app, Config.Camara("https://estudio-nube.example/estudio/sur/", "sesion_123", "Cam", true, true))
        assertTrue(runBlocking { Actualizar.revisar(app) })
        assertTrue(sesiones().isEmpty())
        val toque = abre(aviso())
        assertEquals(Actualizar.ACCION_INSTALAR, toque.action)

        // Starting MainActivity with the notice's intent runs instalarBajada from onCreate, which
        // opens the session.
        Robolectric.buildActivity(MainActivity::class.java, toque).setup()
        assertEquals(1, sesiones().size)
    }

    @Test fun withoutInstallPermissionAndOutOfViewTheNoticeOpensSettings() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Without install permission and with the app out of view, the notice leads to the
        // unknown-sources settings and no session opens.
        Actualizar.aLaVista = false
        assertTrue(runBlocking { Actualizar.revisar(app) })
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, abre(aviso()).action)
        assertTrue(sesiones().isEmpty())
    }

    @Test fun installerAskingForConfirmationStartsIt() {
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Feeds the pending-user-action status with a confirmation intent straight into the
        // receiver.
        InstalarReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmar))
        val inicio = shadowOf(app).nextStartedActivity
        assertEquals(confirmar.action, inicio.action)
        // The receiver must add NEW_TASK, since it starts the activity from outside any activity.
        assertTrue(inicio.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
