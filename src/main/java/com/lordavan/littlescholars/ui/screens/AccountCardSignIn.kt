/*
 * Click handler object that, when invoked, navigates to the sign-in screen.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen

class AccountCardSignIn(
    private val nav: Nav,
) : () -> Unit {
    override operator fun invoke() = nav.go(Screen.SignIn)
}
