/*
 * A host model that adds an optional sync server address.
 */
package com.zenrimex.core.data.model

class RemoteVHost : Host() {
    var syncServer: String? = null
}
