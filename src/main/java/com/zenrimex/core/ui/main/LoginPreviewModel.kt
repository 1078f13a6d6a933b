package com.zenrimex.core.ui.main

/**
 * Private to this file; defaults supply sample credentials, so only uiState is required.
 */
private data class LoginPreviewModel(
    val uiState: LoginUiState,
    val email: String = "demo@example.com",
    val password: String = "••••••••",
)
