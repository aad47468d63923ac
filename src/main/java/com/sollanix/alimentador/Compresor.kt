/*
 * Decides whether a video file is larger than 720p and transcodes it to an H.264 MP4 whose short
 * side is at most 720 and long side at most 1280. conviene reads the width and height with
 * MediaMetadataRetriever. comprimir wraps the Transcoder callback API in a cancellable coroutine,
 * so the caller suspends until the transcode completes, fails or is cancelled, and cancelling the
 * coroutine also cancels the transcode.
 */
package com.sollanix.alimentador

import android.content.Context
import android.media.MediaMetadataRetriever
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Comprime un video a 720p (H.264 en MP4) antes de subirlo. */
object Compresor {
    /**
     * Bound on the short side, so portrait and landscape videos are treated alike.
     */
    private const val LADO = 720

    /** ¿Es un video de más de 720p? false si no se puede leer. */
    fun conviene(f: File): Boolean = try {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(f.absolutePath)
            // Missing or non-numeric metadata becomes 0, so the check below gives false.
            val ancho = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val alto = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            // For 1920x1080 the short side is 1080 > 720, so true; for 1280x720 it is 720, not
            // above the bound, so false.
            minOf(ancho, alto) > LADO
        } finally { r.release() }
    } catch (_: Exception) { false }

    /** Avance de 0 a 100; true solo si el archivo quedó completo. */
    suspend fun comprimir(ctx: Context, origen: File, destino: File, avance: (Int) -> Unit): Boolean =
        suspendCancellableCoroutine { cont ->
            val tarea = Transcoder.into(destino.absolutePath)
                .addDataSource(origen.absolutePath)
                .setVideoTrackStrategy(DefaultVideoStrategy.atMost(LADO, 1280).mimeType("video/avc").build())
                .setListener(object : TranscoderListener {
                    // The library reports a 0.0–1.0 fraction; 0.5 becomes 50, and any overshoot is
                    // clamped to 0–100.
                    override fun onTranscodeProgress(p: Double) = avance((p * 100).toInt().coerceIn(0, 100))
                    override fun onTranscodeCompleted(codigo: Int) {
                        // The isActive guard avoids resuming twice, which would throw; success
                        // also needs a non-empty output file.
                        if (cont.isActive) cont.resume(codigo == Transcoder.SUCCESS_TRANSCODED && destino.length() > 0)
                    }
                    override fun onTranscodeCanceled() { if (cont.isActive) cont.resume(false) }
                    override fun onTranscodeFailed(e: Throwable) { if (cont.isActive) cont.resume(false) }
                })
                .transcode()
            // Cancelling the coroutine stops the transcoder; its later onTranscodeCanceled is then
            // ignored by the isActive guard.
            cont.invokeOnCancellation { tarea.cancel(true) }
        }
}
