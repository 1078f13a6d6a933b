/*
 * Models one page as Compose-observable state: a name, an int page type and an ordered MComponent
 * list, with value equality over all three.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import com.zenrimex.core.ui.components.MComponent

class MCRatioLayoutPage {
    var name by mutableStateOf("page")
    var controlList: SnapshotStateList<MComponent> = mutableStateListOf()

    var pageType by mutableIntStateOf(0)

    /**
     * Pages are equal when their names, types and list sizes match and each component equals its
     * counterpart at the same index, so component order matters.
     */
    override fun equals(other: Any?): Boolean {
        val mccPageOther = other as? MCRatioLayoutPage ?: return false
        mccPageOther?.let {
            if (controlList.size != mccPageOther.controlList.size) {
                return false
            }

            if (name != mccPageOther.name || pageType != mccPageOther.pageType)
                return false

            controlList.forEachIndexed { i, it ->
                if (it != mccPageOther.controlList[i])
                    return false
            }
        }
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // toList() copies the snapshot list so it hashes as an ordinary list, consistent with the
        // element-wise equals. Changing any field changes the hash, so a page should not be
        // mutated while it is stored in a hashed collection.
        result = 31 * result + controlList.toList().hashCode()
        result = 31 * result + pageType
        return result
    }
}
