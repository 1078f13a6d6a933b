/*
 * Two scan states, idle or scanning, visible only inside this file.
 */
package com.zenrimex.core.ui.main

private enum class ScanTone {
    Idle,
    Scanning,
}
