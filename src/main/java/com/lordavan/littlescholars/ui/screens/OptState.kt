package com.lordavan.littlescholars.ui.screens

/** Visual state of an answer option. */
private enum class OptState { Idle, Right, Wrong, Dim }
