package com.zenrimex.build

import com.zenrimex.core.data.model.ConnectState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FixedResourceIdsTest {
    @Test
    fun resourcesKeepTheIdsOfTheFirstCommitsRFiles() {
        val context = RuntimeEnvironment.getApplication()
        val id = ConnectState.toStringId(ConnectState.Connected)
        assertEquals(0x7f1100c1, id)
        assertEquals(id, com.zenrimex.cnportable.R.string.connected)
        assertEquals("Connected", context.getString(id))
        assertEquals("App name", context.getString(0x7f110063))
    }
}
