/*
 * Enumerates two supported languages, each paired with its language tag string.
 */
package com.lordavan.littlescholars.ui

enum class Lang(val tag: String) { EN("en"), UR("ur") }
