/*
 * Holds a credential's id, a user id and its code string.
 */
package com.zenrimex.core.data.model

data class Credential(var id: Int,
						  var userId: Int,
						  var code: String)
