/*
 * Ordering task: a prompt plus items given in their correct order.
 */
package com.lordavan.littlescholars.homework

data class POrder(val prompt: String, val items: List<String>)
