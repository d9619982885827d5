package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.data.ChildProfile

/** [ChildPickerScreen] delete tapped — open the confirmation dialog for this child. */
class ConfirmDeleteChildSelected(
    private val child: ChildProfile,
    private val confirmDeleteIdState: MutableState<String?>,
) : () -> Unit {
    /**
     * A non-null id opens the dialog; DeleteChildConfirmed sets it back to null to close it.
     */
    override fun invoke() {
        confirmDeleteIdState.value = child.id
    }
}
