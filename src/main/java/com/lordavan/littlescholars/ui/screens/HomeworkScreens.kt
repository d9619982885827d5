package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.Composable
import com.lordavan.littlescholars.Nav

@Composable
fun HomeworkScreen(nav: Nav) { ComingSoon() }

@Composable
fun HomeworkPackScreen(nav: Nav, packId: Long) { ComingSoon() }

@Composable
fun HomeworkGameScreen(nav: Nav, packId: Long, kind: String) { ComingSoon() }
