/*
 * Holds one ROM entry. name and logoUrl are Compose state, so setting them later recomposes
 * whatever reads them, while file and logo stay fixed.
 */
package com.zenrimex.gamecenter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

data class RomInfo(val file:String,
                   val name: MutableState<String> = mutableStateOf(""),
                   val logo:String,
                   val logoUrl: MutableState<String> = mutableStateOf(""))
