/*
 * Pairs one content Activity with an integer index; DrawResult keeps its drawn questions as a list
 * of these.
 */
package com.lordavan.littlescholars.engine

import com.lordavan.littlescholars.content.Activity

data class DrawnQuestion(val activity: Activity, val idx: Int)
