package com.zenrimex.core.ui.projector

// Default content type for grid items: none.
object MediaPickerItemsNoKey : (Any?) -> Nothing? {
    /**
     * Ignores the item; null leaves every grid item without a content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
