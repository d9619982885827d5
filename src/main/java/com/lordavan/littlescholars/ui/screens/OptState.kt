package com.lordavan.littlescholars.ui.screens

/** Visual state of an answer option. */
internal enum class OptState { Idle, Right, Wrong, Dim }
