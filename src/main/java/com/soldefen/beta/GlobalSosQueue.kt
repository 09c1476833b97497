package com.soldefen.beta

import android.content.Context

/**
 * SOS items kept encrypted until the web layer acknowledges them.
 */
internal class GlobalSosQueue(context: Context) :
    LocalPayloadQueue<QueuedGlobalSos>(context, "ptm_global_sos.db", "sos-queue", ::QueuedGlobalSos)
