/*
 * Tapping it asks the shared navigator to open the child picker screen.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen

internal class OpenChildPickerAction(private val nav: Nav) : () -> Unit {
    override fun invoke() { nav.go(Screen.ChildPicker) }
}
