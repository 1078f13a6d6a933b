package com.zenrimex.core.data.model

/**
 * A PC bound to the account, as GET /api/v1/hosts lists it; the timestamps are the server's UTC
 * "yyyy-MM-dd HH:mm:ss" text.
 */
class RemoteHost : Host() {
    var emailVerifiedAt: String? = null
    var description: String? = null
    var os: String? = null
    var osVer: String? = null
    var clientVer: String? = null
    var clientVerCode: Int? = null
    var syncedAt: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    var syncServer: String? = null
}
