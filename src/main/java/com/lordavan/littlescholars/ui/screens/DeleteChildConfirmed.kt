/*
 * Callable handler for a confirmed deletion: it soft-deletes the child in the store, clears the
 * active child if it was this one, then closes the dialog.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.data.ChildProfile
import com.lordavan.littlescholars.data.Store

/**
 * [ChildPickerScreen] confirm-delete dialog "Delete" — soft-delete the child and close the dialog.
 */
class DeleteChildConfirmed(
    private val store: Store,
    private val child: ChildProfile,
    private val activeChildId: String?,
    private val setActive: (String?) -> Unit,
    private val confirmDeleteIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        store.softDeleteChild(child.id)
        // activeChildId is fixed at construction, so this compares against that captured value.
        if (activeChildId == child.id) setActive(null)
        confirmDeleteIdState.value = null
    }
}
