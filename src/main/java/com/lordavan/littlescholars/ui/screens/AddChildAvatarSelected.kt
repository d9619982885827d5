/*
 * Callable tap handler that stores the given avatar option's id in shared state.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.content.Avatars

/** [AddChildScreen] avatar tile tapped — select this option. */
class AddChildAvatarSelected(
    private val option: Avatars.AvatarOption,
    private val avatarState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Repeated taps rewrite the same id; nothing toggles off.
        avatarState.value = option.id
    }
}
