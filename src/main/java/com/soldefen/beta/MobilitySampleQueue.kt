package com.soldefen.beta

import android.content.Context

/**
 * Live presence samples kept encrypted until the server accepts or rejects them.
 */
internal class MobilitySampleQueue(context: Context) :
    LocalPayloadQueue<QueuedMobilitySample>(context, "ptm_mobility_samples.db", "mobility_sample_queue", ::QueuedMobilitySample)
