package com.lordavan.littlescholars.ui.screens

import android.content.Context
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.sync.SyncClient

/**
 * Runs a full sync after sign-in.
 */
suspend fun syncAfterSignIn(ctx: Context, store: Store) {
    // performSignIn launches this without awaiting it, so navigation never waits on it.
    SyncClient.runFullSync(ctx, store)
}
