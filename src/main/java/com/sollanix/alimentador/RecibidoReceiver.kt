package com.sollanix.alimentador

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** La acción «👍 Recibido» de un aviso de mensaje. */
class RecibidoReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        Mensajeria.recibido(ctx, i.getStringExtra("id") ?: return)
    }
}
