/*
 * Four fixed stages of a login attempt, from Idle through to Success or Error.
 */
package com.zenrimex.core.ui.main

enum class LoginPhase {
    Idle,
    Loading,
    Success,
    Error,
}
