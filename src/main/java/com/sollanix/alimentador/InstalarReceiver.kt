/*
 * Handles the status broadcast of a PackageInstaller session. Success does nothing; a request for
 * user action launches the system's confirmation intent; any other status posts a notice through
 * Actualizar.avisar whose tap reopens MainActivity with ACCION_INSTALAR to retry.
 */
package com.sollanix.alimentador

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/** Resultado de la sesión de instalación que abre Actualizar.instalar. */
class InstalarReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // A broadcast without a status defaults to STATUS_FAILURE and lands in the else branch.
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {}
            // El sistema pide que la persona confirme.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 adds the typed getParcelableExtra; older versions use the deprecated
                // untyped one.
                val confirmar = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_INTENT)
                // A receiver has no activity task, so the NEW_TASK flag is needed to start the
                // confirmation screen.
                confirmar?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            else -> Actualizar.avisar(ctx, "No se pudo instalar la versión ${i.getStringExtra("nombre")}",
                (i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Error") + ". Toca para intentarlo de nuevo.",
                Intent(ctx, MainActivity::class.java).setAction(Actualizar.ACCION_INSTALAR))
        }
    }
}
