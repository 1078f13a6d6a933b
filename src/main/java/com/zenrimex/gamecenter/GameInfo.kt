/*
 * Groups a game's fixed strings, with displayName and logoUrl as Compose state that defaults to
 * empty and can be updated later.
 */
package com.zenrimex.gamecenter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

data class GameInfo(
    val name: String,
    val displayName: MutableState<String> = mutableStateOf(""),
    val logo: String,
    val logoUrl: MutableState<String> = mutableStateOf(""),
    val folder: String,
    val program: String,
    val roms: String,
    val cmd: String
)
