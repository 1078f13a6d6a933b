/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.zenrimex.core.ui.mycomputer

val FileGridNoContentType = { _: Any? -> null }
