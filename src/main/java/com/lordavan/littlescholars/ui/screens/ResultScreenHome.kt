/*
 * Click handler that returns navigation to the home screen when invoked.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.Nav

internal class ResultScreenHome(
    private val nav: Nav,
) : () -> Unit {
    override operator fun invoke() = nav.home()
}
