/*
 * Enum of three states; a when expression over it must cover all three.
 */
package com.lordavan.littlescholars.ui.screens

internal enum class SegState { Pending, FirstTry, AfterHint }
