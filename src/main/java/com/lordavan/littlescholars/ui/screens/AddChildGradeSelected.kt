/*
 * Callable tap handler that stores the given grade option's id in shared state.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.content.AccountGrades

/** [AddChildScreen] grade tile tapped — select this option. */
class AddChildGradeSelected(
    private val option: AccountGrades.GradeOption,
    private val gradeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Repeated taps rewrite the same id; no grade is ever deselected here.
        gradeState.value = option.id
    }
}
