/*
 * Passes the shortcut's file path to the application's open-on-PC call.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.MoApplication
import com.zenrimex.utilitytools.Shortcut

private fun openShortcutOnPc(shortcut: Shortcut) {
    MoApplication.openOnPC(shortcut.filePath)
}
