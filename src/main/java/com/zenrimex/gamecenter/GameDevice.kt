/*
 * Holds a device's id and name plus an observable Compose list of games that addGame appends to.
 */
package com.zenrimex.gamecenter

import androidx.compose.runtime.mutableStateListOf

class GameDevice(private val type: Int, val deviceId: String, val name: String) {

    internal val gameList = mutableStateListOf<String>()

    fun addGame(game: String) {
        gameList.add(game)
    }

    override fun toString(): String {
        return name
    }
}
