/*
 * Outcome of a login attempt, with optional error text and child records.
 */
package com.lordavan.littlescholars.auth

data class LoginResult(
    val ok: Boolean,
    val error: String? = null,
    val children: List<ChildDto> = emptyList(),
)
