/*
 * Holds the task-manager process list and fills it from the PC over TCP. connectToPCWithTCP must
 * run first: it takes the address of the host already reached over UDP, sends it one byte and
 * opens the TCP connection. refreshProcess then requests all processes, parses the tagged reply,
 * rescales CPU figures and swaps the records into the observable list on the main thread.
 */
package com.zenrimex.core.ui.main

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.zenrimex.core.MoApplication
import com.zenrimex.network.NetworkTCP
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TaskScreenViewModel : ViewModel() {
    var processInfoList = mutableStateListOf<TaskManagerActivity.ProcessInfo>()
    var needTerminateProcess by mutableStateOf<TaskManagerActivity.ProcessInfo?>(null)
    /**
     * Null until connectToPCWithTCP completes; refreshProcess returns at once while it is null.
     */
    var networkTCP: NetworkTCP? = null

    fun connectToPCWithTCP() {
        val udp = MoApplication.udp ?: return
        val connectedHost = udp.connectedHost ?: return
        val ia = connectedHost.iNetAddress ?: return
        Log.e("ds", "sendSurely " + udp.sendSurely(byteArrayOf(35.toByte())))
        networkTCP = NetworkTCP(ia, 28453)
    }


    suspend fun refreshProcess() {
        Log.e("ds", "refreshProcess")
        val nt = networkTCP ?: return
        val list: MutableList<TaskManagerActivity.ProcessInfo> = ArrayList()
        // One request and its reply at a time: endTaskOnNetwork uses the same connection.
        synchronized(nt) {
            nt.send(byteArrayOf(TaskManagerActivity.CMD_GET_ALLPROCESS.code.toByte()))
            var ack: Byte = nt.receiveByte()

            // Any other reply returns from the whole function, leaving the shown list unchanged.
            if (ack.toInt() != TaskManagerActivity.ACK_OK.code) return

            var pi: TaskManagerActivity.ProcessInfo?
            do {
                pi = TaskManagerActivity.ProcessInfo()

                // Tag 3 here ends the list and 0 precedes the integer id; below, tag 2 precedes a
                // string and 1 a long, and a field with any other tag keeps its default.
                ack = nt.receiveByte()
                if (ack == 3.toByte()) break  //the process list is ended
                else if (ack == 0.toByte()) {
                    pi.id = nt.receiveInteger()
                }

                ack = nt.receiveByte()
                if (ack == 2.toByte()) {
                    pi.name = nt.receiveString()
                }

                ack = nt.receiveByte()
                if (ack == 2.toByte()) {
                    pi.description = nt.receiveString()
                }

                ack = nt.receiveByte()
                if (ack == 1.toByte()) {
                    pi.privateWorkingSet = nt.receiveLongInteger()
                }

                ack = nt.receiveByte()
                if (ack == 1.toByte()) {
                    pi.percentProcessorTime = nt.receiveLongInteger()
                }

                list.add(pi)

                // skip to the end marker of this record
                while (ack != 3.toByte()) {
                    ack = nt.receiveByte()
                }
            } while (true)
        }

        // scale CPU times down so that they add up to about 100
        val sum: Long = list.sumOf { it.percentProcessorTime }
        // Example: times 150, 100 and 0 sum to 250, so base is 300 / 100 = 3 and they become 50,
        // 33 and 0; sums of 101 to 149 give base 1, leaving values as they are.
        val base: Long = if (sum > 100) (sum + 50) / 100 else 1

        if (base > 1) {
            for (pi in list) {
                pi.percentProcessorTime = pi.percentProcessorTime / base
            }
        }

        withContext(Dispatchers.Main) {
            processInfoList.clear() // clear the old list
            processInfoList.addAll(list)
        }
    }

}
