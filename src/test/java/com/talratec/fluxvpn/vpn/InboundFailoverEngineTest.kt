package com.talratec.fluxvpn.vpn

import com.talratec.fluxvpn.api.InboundEndpoint
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InboundFailoverEngineTest {
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val live = listener.localPort
    /**
     * use closes the socket at once, so the port is free and connects to it are expected to fail.
     */
    private val dead = ServerSocket(0).use { it.localPort }

    init {
        // The property is set in the constructor, so it is in place before every test method on
        // each fresh instance.
        System.setProperty("fluxvpn.vps.ip", "127.0.0.1")
    }

    @After
    fun close() = listener.close()

    private fun route(link: String, port: Int, protocol: String = "vless") = InboundEndpoint(link, protocol, "127.0.0.1", port, "r", link)

    private fun select(vararg routes: InboundEndpoint) =
        runBlocking { InboundFailoverEngine.selectWorkingInbound(routes.toList()) { _, _, _ -> } }

    @Test
    fun theFirstRouteTheCoreReachesWinsWithTheRoutesAfterIt() {
        val down = route("vless://id@127.0.0.1:$dead", dead)
        val up = route("vless://id@127.0.0.1:$live", live)
        val after = route("vless://id@127.0.0.1:$dead#after", dead)
        val result = select(down, up, after)
        assertEquals(up, result.selectedEndpoint)
        // The unreachable route before the winner is dropped, while the one after it is kept even
        // though it is dead, so the list is the winner plus every later route.
        assertEquals(listOf(up, after), result.orderedAvailableEndpoints)
        assertTrue(result.latencyMs > 0)
    }

    @Test
    fun withNoCoreProbeTheTcpCheckDecidesAndWireguardCountsReachable() {
        // No user in the link: the config builder refuses it, so the core probe fails for each.
        val down = route("vless://127.0.0.1:$dead", dead)
        val up = route("vless://127.0.0.1:$live", live)
        val tcp = select(down, up)
        assertEquals(up, tcp.selectedEndpoint)
        // On this TCP fallback path the latency is asserted at 25 or more, rather than the >0
        // checked on the core path.
        assertTrue(tcp.latencyMs >= 25)
        val wireguard = route("wireguard://127.0.0.1:$dead", dead, "wireguard")
        // The WireGuard route on the dead port is accepted without a successful connect, while the
        // dead vless route is left out.
        assertEquals(listOf(wireguard), select(down, wireguard).orderedAvailableEndpoints)
    }

    @Test
    fun noneReachableGivesTheFirstAndEveryRoute() {
        val a = route("vless://id@127.0.0.1:$dead#a", dead)
        val b = route("vless://id@127.0.0.1:$dead#b", dead)
        val result = select(a, b)
        assertEquals(a, result.selectedEndpoint)
        assertEquals(listOf(a, b), result.orderedAvailableEndpoints)
        // With no route reachable the result keeps the first route and all routes, and -1 marks
        // the missing latency.
        assertEquals(-1L, result.latencyMs)
    }
}
