package com.lordavan.littlescholars.ui.screens

import android.content.Context
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.sync.SyncClient

/**
 * Links this install's unsynced child profiles to the account (launched from [AddChildScreen]).
 */
suspend fun linkNewChildren(ctx: Context, store: Store) {
    // SyncClient decides which children count as unsynced, not this function.
    SyncClient.linkUnsyncedChildren(ctx, store)
}
