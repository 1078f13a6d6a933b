/*
 * Immutable login-screen state; defaults mean idle, no message, submit disabled and no dialog.
 */
package com.zenrimex.core.ui.main

internal data class LoginUiState(
    val phase: LoginPhase = LoginPhase.Idle,
    val message: String? = null,
    val canSubmit: Boolean = false,
    val isGoogleLoading: Boolean = false,
    val dialog: LoginDialog? = null,
)
