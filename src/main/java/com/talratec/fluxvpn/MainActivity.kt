/*
 * Hosts the Compose UI and connects it to FluxVpnService. onCreate prepares the Libv2ray core
 * environment, builds the worker client and only then sets the content, which receives this
 * activity. Login and polling code reach the network through workerClient on this instance. The
 * tunnel is started and stopped only by sending intents with action constants to the service.
 */
package com.talratec.fluxvpn

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.talratec.fluxvpn.api.FluxWorkerClient
import com.talratec.fluxvpn.api.InboundEndpoint
import com.talratec.fluxvpn.ui.theme.FluxVpnTheme
import com.talratec.fluxvpn.vpn.FluxVpnService
import libv2ray.Libv2ray

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so composition always finds it set. Reading it
     * before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var workerClient: FluxWorkerClient
    /**
     * These are kept on the activity so other code can store an endpoint and its candidates
     * between calls. Nothing in this class reads them.
     */
    var pendingEndpointToStart: InboundEndpoint? = null
    var pendingCandidateEndpoints: List<InboundEndpoint> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Inicializa el entorno del núcleo Libv2ray.
        try {
            // Catching Throwable rather than Exception also covers Errors, such as a native
            // library that fails to link.
            Libv2ray.initCoreEnv(filesDir.absolutePath, "")
        } catch (e: Throwable) {
            // Si el núcleo no carga, la app continúa sin él.
        }

        // Passing applicationContext keeps the activity itself out of the client.
        workerClient = FluxWorkerClient(applicationContext)

        setContent {
            FluxVpnTheme {
                MainActivityContent(this).Content()
            }
        }
    }

    /**
     * The candidate list is attached only when non-empty, so the service sees no EXTRA_ALL_LINKS
     * extra rather than an empty list. For example, three candidates become an ArrayList of their
     * three rawUrl strings, in the same order.
     */
    fun launchVpnService(endpoint: InboundEndpoint, allCandidates: List<InboundEndpoint> = emptyList()) {
        val intent = Intent(this, FluxVpnService::class.java).apply {
            action = FluxVpnService.ACTION_START_TUNNEL
            putExtra(FluxVpnService.EXTRA_RAW_LINK, endpoint.rawUrl)
            putExtra(FluxVpnService.EXTRA_LABEL, endpoint.transportLabel)
            putExtra(FluxVpnService.EXTRA_PORT, endpoint.port)
            putExtra(FluxVpnService.EXTRA_PROTOCOL, endpoint.protocol)
            if (allCandidates.isNotEmpty()) {
                putStringArrayListExtra(FluxVpnService.EXTRA_ALL_LINKS, ArrayList(allCandidates.map { it.rawUrl }))
            }
        }
        startService(intent)
    }

    /**
     * Stopping also goes through startService with a stop action, so the service handles its own
     * teardown in its command handling.
     */
    fun stopVpnService() {
        val intent = Intent(this, FluxVpnService::class.java).apply {
            action = FluxVpnService.ACTION_STOP_TUNNEL
        }
        startService(intent)
    }
}
