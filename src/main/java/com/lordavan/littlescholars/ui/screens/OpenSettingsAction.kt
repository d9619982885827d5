/*
 * Tapping it asks the shared navigator to open the settings screen.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen

internal class OpenSettingsAction(private val nav: Nav) : () -> Unit {
    override fun invoke() { nav.go(Screen.Settings) }
}
