/*
 * Contract for reporting connection success or failure by connection type.
 */
package com.zenrimex.core

interface ConnectionAnalytics {
    fun logConnectionSuccess(connectionType: String)
    fun logConnectionFailure(connectionType: String)
}
