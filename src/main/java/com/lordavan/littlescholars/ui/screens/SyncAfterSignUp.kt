package com.lordavan.littlescholars.ui.screens

import android.content.Context
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.sync.SyncClient

/** Runs a full sync after a fresh sign-up. */
suspend fun syncAfterSignUp(ctx: Context, store: Store) {
    // Called only when performSignUp was given a Store.
    SyncClient.runFullSync(ctx, store)
}
