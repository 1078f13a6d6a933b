/*
 * Three choices for how a drag handle is drawn, including none.
 */
package com.zenrimex.core.ui.theme

enum class DragHandleStyle {
    Material,
    MinimalPill,
    None,
}
