/*
 * Pairs a success flag with an optional user-facing error message.
 */
package com.lordavan.littlescholars.auth

data class AuthResult(val ok: Boolean, val error: String? = null)
