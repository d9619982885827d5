/*
 * Defines a fixed spacing scale in dp, from 4 to 40.
 */
package com.lordavan.littlescholars.ui

import androidx.compose.ui.unit.dp

object Space {
    val xs = 4.dp; val sm = 8.dp; val md = 12.dp; val lg = 16.dp
    val xl = 20.dp; val xxl = 28.dp; val xxxl = 40.dp
}
