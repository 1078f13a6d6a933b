package com.zenrimex.core.ui.main

/**
 * Defaults supply sample credentials, so only uiState is required.
 */
internal data class LoginPreviewModel(
    val uiState: LoginUiState,
    val email: String = "demo@example.com",
    val password: String = "••••••••",
)
