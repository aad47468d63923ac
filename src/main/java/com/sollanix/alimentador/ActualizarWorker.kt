package com.sollanix.alimentador

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

// Una pasada de Actualizar.revisar. Si no pudo (o falló con una excepción) se reintenta; a partir
// del sexto intento se da por terminada.
class ActualizarWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): ListenableWorker.Result = try {
        val listo = Actualizar.revisar(applicationContext)
        // runAttemptCount starts at 0, so at most six retries follow the first run before the
        // chain ends with success.
        if (listo || runAttemptCount >= 6) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    } catch (_: Exception) {
        // Exceptions, such as network errors or a missing JSON key, retry just like a false
        // result.
        if (runAttemptCount < 6) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
    }
}
