/*
 * Runs the tunnel jobs from end to end. MainActivity sends start intents that Robolectric only
 * records, and each test runs them by hand through FluxVpnService controllers, optionally with a
 * test CoreController placed in the service. Routes point at two loopback ports, one with a
 * listening socket and one closed, so probing has a reachable and an unreachable target. Outcomes
 * are read from FluxVpnService.telemetry (its current value and the history in seen), and from
 * screen texts and notifications. Controllers, the recorder and the socket are released after each
 * test.
 */
package com.talratec.fluxvpn

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talratec.fluxvpn.api.InboundEndpoint
import com.talratec.fluxvpn.api.ProtocolOption
import com.talratec.fluxvpn.vpn.FluxVpnService
import com.talratec.fluxvpn.vpn.TunnelState
import com.talratec.fluxvpn.vpn.TunnelTelemetry
import java.util.Collections
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import libv2ray.CoreController
import libv2ray.TestCoreController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** Jobs 6-11: the tunnel, run from MainActivity against the stand-in server and core. */
@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest : JobsTestBase() {
    private val services = mutableListOf<ServiceController<FluxVpnService>>()
    /**
     * Stays open for the whole test with a backlog of 50, so connections to live are accepted.
     */
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val live = listener.localPort
    /**
     * Bound and closed at once, leaving a port where nothing listens.
     */
    private val dead = ServerSocket(0).use { it.localPort }
    private val telemetry get() = FluxVpnService.telemetry.value
    /** Every telemetry value as it is set: the account poll can replace an error before it is read. */
    private val seen = Collections.synchronizedList(mutableListOf<TunnelTelemetry>())
    /**
     * Starts collecting when the test instance is built, so seen records from the first value
     * onward.
     */
    private val recorder = CoroutineScope(Dispatchers.Unconfined).also { scope ->
        FluxVpnService.telemetry.onEach { seen += it }.launchIn(scope)
    }
    /**
     * Finds the switch as the only clickable node with no text, description or editable text;
     * onNode fails if another such node appears on the dashboard.
     */
    private val switch = SemanticsMatcher("the 3D switch") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.EditableText !in it.config
    }

    @After
    fun stopServices() {
        recorder.cancel()
        services.forEach { it.destroy() }
        listener.close()
    }

    private fun link(port: Int) = "vless://id@127.0.0.1:$port?type=tcp#r$port"

    private fun enabledAccount(vararg links: String) =
        StandInServer.accounts(StandInServer.account("ana", enable = true, links = links.toList()))

    private fun tapSwitch() = compose.onNode(switch).performScrollTo().performClick()

    /** Runs the service on the next intent MainActivity sent, as Robolectric starts services, with [core] if given. */
    private fun runSentIntent(controller: ServiceController<FluxVpnService>? = null, core: CoreController? = null): ServiceController<FluxVpnService> {
        // Robolectric records started services without running them; this takes the next recorded
        // intent and fails if there is none.
        val intent = shadowOf(activity.application).nextStartedService!!
        // Passing a controller delivers the intent to that same service instance, as a second
        // start would; otherwise a new service is built and created.
        val created = controller?.withIntent(intent) ?: Robolectric.buildService(FluxVpnService::class.java, intent).create()
        // The core is set through the private coreController field after creation and before
        // onStartCommand, so that start uses the test core.
        core?.let { FluxVpnService::class.java.getDeclaredField("coreController").apply { isAccessible = true }.set(created.get(), it) }
        // Each start gets a new start id, one above the number of services kept so far.
        return created.startCommand(0, services.size + 1).also { services += it }
    }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    /**
     * Both links are offered, but WS_801 is saved, so only the ws link on 801 may be used.
     * setPrepareResult(null) counts VPN consent as already granted, so no consent screen opens.
     */
    private fun connectFixedWs(): ServiceController<FluxVpnService> {
        enabledAccount(link(4443), "vless://id@127.0.0.1:801?type=ws&path=%2Fws#ws")
        client.saveSelectedProtocol(ProtocolOption.WS_801)
        ShadowVpnService.setPrepareResult(null)
        launch("ana")
        waitFor("// CUENTA ACTIVA")
        tapSwitch()
        waitUntil { shadowOf(activity.application).peekNextStartedService() != null }
        return runSentIntent().also { waitUntil { telemetry.state == TunnelState.CONNECTED } }
    }

    @Test
    fun connectInAutoModeProbesAsksConsentAndRuns() {
        // The dead route comes first, so the expected "Ruta 2" shows that the first route was
        // passed over.
        enabledAccount(link(dead), link(live))
        launch("ana")
        waitFor("// CUENTA ACTIVA")
        tapSwitch()
        // Consent is asked here, because this test does not call setPrepareResult(null); RESULT_OK
        // grants it.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        runSentIntent()
        waitUntil { telemetry.connectedSeconds >= 1 && telemetry.latencyMs > 0 }
        assertEquals("Ruta 2 · $live", telemetry.statusDetail)
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertEquals("Conectado · Ruta 2 · $live", shadowOf(notifications).getNotification(1001).extras.getString("android.text"))
        waitFor("// CONECTADO")
        waitFor("Ruta: Ruta 2 · $live")
    }

    @Test
    fun connectWithFixedProtocolUsesItsRouteOrSaysNotAssigned() {
        enabledAccount(link(4443))
        client.saveSelectedProtocol(ProtocolOption.WS_801)
        launch("ana")
        waitFor("// CUENTA ACTIVA")
        tapSwitch()
        // With no ws link assigned, the app must refuse before any service is started.
        waitFor("// NO DISPONIBLE")
        assertNull(shadowOf(activity.application).peekNextStartedService())

        // connectFixedWs replaces the accounts and relaunches, so this half runs with the 801 link
        // present.
        connectFixedWs()
        assertEquals(801, telemetry.activeEndpoint!!.port)
        assertEquals("Ruta Directa WS · 801", telemetry.statusDetail)
    }

    @Test
    fun connectRefusedForNoRouteDeniedConsentDepletedAndPending() {
        enabledAccount()
        launch("ana")
        waitFor("// CUENTA ACTIVA")
        tapSwitch()
        // An account with no links gives SIN RUTA before consent is ever asked.
        waitFor("// SIN RUTA")
        enabledAccount(link(live))
        tapSwitch()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitFor("// PERMISSION DENIED")
        assertNull(shadowOf(activity.application).peekNextStartedService())
        // A depleted reason and a plain disabled account must lead to two different errors.
        StandInServer.accounts(StandInServer.account("ana", enable = false, reason = "depleted"))
        tapSwitch()
        waitUntil { seen.any { it.state == TunnelState.ERROR_DEPLETED } }
        StandInServer.accounts(StandInServer.account("ana", enable = false))
        tapSwitch()
        waitUntil { seen.any { it.state == TunnelState.ERROR_PENDING_APPROVAL } }
    }

    @Test
    fun serviceFailsOverToTheFirstRouteThatStartsOrStops() {
        launch()
        // This link has no user part, so XrayConfigBuilder throws for it and the service has to
        // move on to the next route.
        val bad = InboundEndpoint("vless://127.0.0.1:$dead#sin-id", "vless", "127.0.0.1", dead, "x", "Ruta 1")
        val good = link(live)
        activity.launchVpnService(bad, listOf(bad, bad.copy(rawUrl = good)))
        runSentIntent()
        waitUntil { telemetry.state == TunnelState.CONNECTED }
        assertEquals(good, telemetry.activeEndpoint!!.rawUrl)
        // The first service is destroyed and dropped from the list before the next scenario.
        services.removeFirst().destroy()

        // The only other route is trojan, which XrayConfigBuilder rejects, so every route fails:
        // the service must stop itself and leave no notification.
        activity.launchVpnService(bad, listOf(bad, bad.copy(rawUrl = "trojan://id@127.0.0.1:$live")))
        val service = runSentIntent()
        waitUntil { telemetry.state == TunnelState.ERROR_NETWORK }
        waitUntil { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())

        activity.launchVpnService(bad.copy(rawUrl = good))
        // A core that reports it is not running must end the same way as a link that fails.
        val notRunning = runSentIntent(core = TestCoreController(runs = false))
        waitUntil { shadowOf(notRunning.get()).isStoppedBySelf }
        assertEquals(TunnelState.ERROR_NETWORK, telemetry.state)
        assertTrue(shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun secondStartWaitsForTheAttemptInProgress() {
        launch()
        val release = CountDownLatch(1)
        // The core's first start blocks on release, which holds that attempt in progress.
        val core = TestCoreController(runs = true, release)
        val first = InboundEndpoint(link(live), "vless", "127.0.0.1", live, "a", "A")
        activity.launchVpnService(first)
        val service = runSentIntent(core = core)
        waitUntil { core.starts.get() == 1 }
        activity.launchVpnService(first.copy(transportLabel = "B"))
        runSentIntent(service)
        // Still one start after half a second shows that the second start waited rather than
        // running alongside the first.
        Thread.sleep(500)
        assertEquals(1, core.starts.get())
        release.countDown()
        // Once released, the second start runs, so its label "B" becomes the status detail.
        waitUntil { telemetry.state == TunnelState.CONNECTED && telemetry.statusDetail == "B" }
        assertEquals(2, core.starts.get())
    }

    @Test
    fun fallbackListPutsThePrimaryFirstAndDropsDuplicates() {
        launch()
        val primary = InboundEndpoint("vless://127.0.0.1:801#a", "vless", "127.0.0.1", 801, "a", "A")
        // The list repeats the 4443 link and puts the primary second; with the primary moved first
        // and duplicates dropped, two routes remain.
        activity.launchVpnService(primary, listOf("vless://127.0.0.1:4443#b", primary.rawUrl, "vless://127.0.0.1:4443#b")
            .map { primary.copy(rawUrl = it) })
        runSentIntent()
        // No link has a user part, so both tries fail and the run ends in ERROR_NETWORK, while
        // seen keeps each probing line.
        waitUntil { telemetry.state == TunnelState.ERROR_NETWORK }
        // The test expects the fallback to be labelled from its port, not with the copied label
        // "A".
        assertEquals(
            listOf("Probando Ruta 1/2 (A)", "Probando Ruta 2/2 (Ruta Segura TLS · 4443)"),
            seen.map { it.statusDetail }.filter { it.startsWith("Probando") },
        )
    }

    @Test
    fun disconnectStopsTheServiceAndZeroesTheCounters() {
        val service = connectFixedWs()
        waitUntil { telemetry.connectedSeconds >= 1 }
        tapSwitch()
        waitUntil { shadowOf(activity.application).peekNextStartedService() != null }
        // The stop intent goes to the running service, which must then stop itself and reset the
        // telemetry.
        runSentIntent(service)
        assertEquals(TunnelState.DISCONNECTED, telemetry.state)
        // All four counters are checked together as a sum of zero.
        assertEquals(0L, telemetry.connectedSeconds + telemetry.downloadBps + telemetry.uploadBps + telemetry.latencyMs)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun protocolChoiceIsKeptAndStopsALiveTunnel() {
        val service = connectFixedWs()
        click("CAMBIAR")
        // Choosing another protocol while connected must stop the tunnel, shown by "// CAMBIO DE
        // PROTOCOLO" and by the stop intent run next.
        compose.onNodeWithText("Automático").performClick()
        waitFor("// CAMBIO DE PROTOCOLO")
        waitFor("Protocolo: Automático")
        assertEquals(ProtocolOption.AUTO, client.savedProtocol)
        runSentIntent(service)
        assertEquals(TunnelState.DISCONNECTED, telemetry.state)
        // Relaunching shows that the choice is read back from storage.
        launch("ana")
        waitFor("Protocolo: Automático")
    }
}
