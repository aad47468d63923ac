package com.sollanix.alimentador

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Servicio de primer plano que mantiene viva la cámara/micro del WebView
 * con la app en segundo plano o la pantalla apagada.
 */
class EnVivoService : Service() {

    private var vela: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose ID already exists with the same values changes nothing, so this
        // can run on every start.
        crearCanal()
        val abrir = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val noti = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("Tu cámara está conectada al estudio")
            .setContentText("Toca para volver")
            .setContentIntent(abrir)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                var tipos = 0
                // Only granted permissions add a type bit. Claiming a camera or microphone type
                // without its permission makes startForeground throw.
                if (tiene(this, Manifest.permission.CAMERA)) tipos = tipos or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                if (tiene(this, Manifest.permission.RECORD_AUDIO)) tipos = tipos or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                ServiceCompat.startForeground(this, NID, noti, tipos)
            } else {
                ServiceCompat.startForeground(this, NID, noti, 0)
            }
        } catch (e: Exception) {
            // Sin el permiso del tipo el sistema lo deniega: paramos sin crashear.
            stopSelf(); return START_NOT_STICKY
        }

        // Vela parcial para que la CPU no duerma con la pantalla apagada; topada a 6 h.
        if (vela == null) {
            // The lock is taken once per service instance, so repeated start commands don't stack
            // locks. The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms.
            vela = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alimentador:envivo")
                .also { it.acquire(6 * 60 * 60 * 1000L) }
        }
        corriendo = true
        // If the process is killed, the system won't recreate the service.
        return START_NOT_STICKY
    }

    // Al cerrar la tarea se para el servicio y se suelta la vela.
    override fun onTaskRemoved(rootIntent: Intent?) { stopSelf() }

    /**
     * The timed lock may already have expired, and releasing a lock that is no longer held throws.
     */
    override fun onDestroy() { vela?.takeIf { it.isHeld }?.release(); vela = null; corriendo = false; super.onDestroy() }

    companion object {
        private const val CANAL = "envivo"
        private const val NID = 77
        /**
         * Set only after the foreground start succeeded and cleared in onDestroy. It is volatile
         * so other threads read the current value.
         */
        @Volatile var corriendo = false

        private fun tiene(c: Context, p: String) =
            ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED

        /** Enciende (si hay permisos) o apaga el servicio y su vela. */
        fun poner(ctx: Context, si: Boolean) {
            val i = Intent(ctx, EnVivoService::class.java)
            try {
                if (si) {
                    // Nothing starts unless at least camera or microphone is granted.
                    if (tiene(ctx, Manifest.permission.CAMERA) || tiene(ctx, Manifest.permission.RECORD_AUDIO))
                        ctx.startService(i)
                } else ctx.stopService(i)
            } catch (_: Exception) { /* mejor apagada que caída */ }
        }
    }

    private fun crearCanal() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "En vivo", NotificationManager.IMPORTANCE_LOW)
        )
    }
}
