/*
 * Base for hosts whose name and connectState are Compose state, so composables reading them
 * recompose when they change.
 */
package com.zenrimex.core.data.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

open class Host {
	var id: String? = null
	var name: String by mutableStateOf("")
	var connectState by mutableStateOf(ConnectState.Disconnected)

	val isAuthenticated: Boolean
		get() = connectState == ConnectState.Authenticated

	/** [isAuthenticated] called as a function, as most callers do. */
	@JvmName("authenticated")
	fun isAuthenticated() = isAuthenticated
}
