package com.zenrimex.build

import java.net.NetworkInterface
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app scans the subnets of eth/wlan: its JVM must only ever see the namespace zphone. */
class NetworkNamespaceTest {
    @Test
    fun testJvmRunsInsideZphone() {
        val addresses = NetworkInterface.getNetworkInterfaces().toList()
            .filter { !it.isLoopback }
            .flatMap { nif -> nif.interfaceAddresses.filter { it.address.address.size == 4 }.map { "${nif.name} ${it.address.hostAddress}/${it.networkPrefixLength}" } }
        assertEquals(setOf("eth0 10.28.51.2/24", "rndis0 10.28.52.2/24"), addresses.toSet())
    }
}
