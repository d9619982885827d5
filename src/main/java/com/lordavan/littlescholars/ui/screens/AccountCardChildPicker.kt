/*
 * Click handler object that, when invoked, navigates to the child picker screen.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen

class AccountCardChildPicker(
    private val nav: Nav,
) : () -> Unit {
    override operator fun invoke() = nav.go(Screen.ChildPicker)
}
