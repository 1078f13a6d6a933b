/*
 * Lazily fills a list of Input entries through setupAxis and finds entries in it by key type and
 * device type.
 */
package com.zenrimex.core.ui.components

import androidx.lifecycle.ViewModel
import com.zenrimex.devices.Input

class MCJoyStickBuildViewModel : ViewModel(){

    private val axisInputList: MutableList<Input> = mutableListOf()

    // filled on first access
    val axisInputMap: List<Input>
        get() {
            if (axisInputList.isEmpty())
                setupAxis(axisInputList)
            return axisInputList
        }

    fun getDeviceAxisName(deviceType:Int, axisType:Int): String{
        val matched = axisInputMap.firstOrNull {
            it.keyType == axisType && it.deviceType == deviceType
        }
        // An empty string, not null, means that no entry matched both types.
        return matched?.toString() ?: ""
    }

}
