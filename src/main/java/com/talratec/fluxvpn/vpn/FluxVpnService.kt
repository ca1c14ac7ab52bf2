/*
 * Runs the device VPN tunnel as a foreground service. A start intent becomes an ordered list of
 * endpoints, and one coroutine tries them in turn: it opens a TUN interface and starts the
 * libv2ray core loop on that interface's file descriptor. The first endpoint whose core reports
 * running is kept, and a once-per-second ticker then publishes uptime and traffic into a companion
 * StateFlow that the UI reads. The interface, the core controller and the two jobs all live in the
 * service, and stopCoreAndTun runs before every attempt and on every stop path, so at most one
 * interface and one core loop exist at a time.
 */
package com.talratec.fluxvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.talratec.fluxvpn.api.InboundEndpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

class FluxVpnService : VpnService() {

    companion object {
        const val ACTION_START_TUNNEL = "com.talratec.fluxvpn.START_TUNNEL"
        const val ACTION_STOP_TUNNEL = "com.talratec.fluxvpn.STOP_TUNNEL"
        const val EXTRA_ALL_LINKS = "extra_all_links"
        const val EXTRA_RAW_LINK = "extra_raw_link"
        const val EXTRA_LABEL = "extra_label"
        const val EXTRA_PORT = "extra_port"
        const val EXTRA_PROTOCOL = "extra_protocol"

        // Telemetría compartida con la UI
        private val _telemetry = MutableStateFlow(TunnelTelemetry())
        /**
         * Read-only view of the snapshot. It sits in the companion, so every service instance and
         * the UI in the same process share one value.
         */
        val telemetry: StateFlow<TunnelTelemetry> = _telemetry

        /**
         * Replaces the whole snapshot, atomically, with transform applied to the current value, so
         * callers pass { it.copy(...) } or an update object and change only the fields they name.
         */
        fun updateState(transform: (TunnelTelemetry) -> TunnelTelemetry) {
            _telemetry.update(transform)
        }
    }

    /**
     * SupervisorJob keeps a failing child, such as the latency probe, from cancelling the connect
     * or ticker job; the IO dispatcher suits the blocking native calls made here.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Handed to the core controller; every hook returns 0 and status text is ignored.
     */
    private val coreCallback = object : CoreCallbackHandler {
        override fun startup(): Long = 0L
        override fun shutdown(): Long = 0L
        override fun onEmitStatus(code: Long, status: String?): Long = 0L
    }
    private var coreController: CoreController? = null
    private var connectJob: Job? = null
    private var tickerJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        try {
            Libv2ray.initCoreEnv(filesDir.absolutePath, "")
            // If init throws, coreController stays null, and failoverSequentialTest builds it
            // again before its first startLoop.
            coreController = Libv2ray.newCoreController(coreCallback)
        } catch (t: Throwable) {
            // Núcleo no disponible; se vuelve a inicializar al conectar.
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_TUNNEL -> {
                val rawLink = intent.getStringExtra(EXTRA_RAW_LINK) ?: ""
                val label = intent.getStringExtra(EXTRA_LABEL) ?: "Ruta Segura TLS · 4443"
                val port = intent.getIntExtra(EXTRA_PORT, 4443)
                val protocol = intent.getStringExtra(EXTRA_PROTOCOL) ?: "vless"

                // Conjunto de endpoints candidatos para auto-failover.
                val allLinks = intent.getStringArrayListExtra(EXTRA_ALL_LINKS) ?: arrayListOf()

                val primary = InboundEndpoint(
                    rawUrl = rawLink,
                    protocol = protocol,
                    host = "vpn.tunnel-host.example",
                    port = port,
                    transportLabel = label,
                    remark = label
                )

                // Indexes passed on are 1-based, and links that parse to null are dropped.
                val fallbackEndpoints = allLinks.mapIndexedNotNull { idx, link ->
                    parseEndpointFromLink(link, idx + 1)
                }

                // The primary always comes first and fallbacks are deduplicated by rawUrl. For
                // example, primary "A" with links [A, B, B] gives [A, B].
                val sequence = mutableListOf<InboundEndpoint>().apply {
                    add(primary)
                    fallbackEndpoints.forEach { fb ->
                        if (none { it.rawUrl == fb.rawUrl }) add(fb)
                    }
                }

                // Cancels any attempt still in progress and waits for it to end, so two connect
                // loops never share vpnInterface; the new loop tears down the old TUN before it
                // opens its own.
                val previous = connectJob
                previous?.cancel()
                connectJob = serviceScope.launch { previous?.join(); failoverSequentialTest(sequence) }
            }
            ACTION_STOP_TUNNEL -> stopTunnel()
        }
        return START_STICKY
    }

    /**
     * Returns on the first endpoint whose core is running. A throw, or a core that is not running,
     * on any endpoint except the last only moves to the next one. When the last one fails, the
     * method tears everything down, records the error and stops the service. A cancelled loop
     * ends at its next failure, without either.
     */
    private suspend fun failoverSequentialTest(endpoints: List<InboundEndpoint>) {
        createChannel()
        val notification = buildForegroundNotification("Iniciando túnel seguro...")
        // Goes foreground before the slow per-endpoint work starts.
        startForeground(1001, notification)

        for ((idx, endpoint) in endpoints.withIndex()) {
            try {
                // 1) notifica a la UI que está intentando
                updateState {
                    it.copy(
                        state = TunnelState.PROBING_INBOUNDS,
                        statusHeadline = "// PROBANDO RUTA",
                        statusDetail = "Probando Ruta ${idx + 1}/${endpoints.size} (${endpoint.transportLabel})",
                        activeEndpoint = endpoint
                    )
                }

                // 2) limpia TUN previa
                stopCoreAndTun()

                // 3) levanta un VpnService.Builder con MTU 1420.
                val builder = Builder()
                    .setSession("Flux VPN+ (${endpoint.transportLabel})")
                    .setMtu(1420)
                    .addAddress("10.26.26.1", 30)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8")
                    .addRoute("0.0.0.0", 0)

                // Excluir nuestra propia app del túnel.
                try {
                    // Keeps this app's own traffic, which includes the in-process core's outbound
                    // sockets, out of the TUN, so the core's packets are not routed back into
                    // itself.
                    builder.addDisallowedApplication(packageName)
                } catch (_: Exception) {
                    // Si no se puede excluir, se sigue sin la exclusión.
                }

                // establish returns null when VPN permission is not granted or has been revoked.
                // The throw sends control to the catch, which moves on to the next endpoint.
                vpnInterface = builder.establish()
                    ?: throw IllegalStateException("No se pudo abrir la interfaz TUN")

                val configJson = XrayConfigBuilder.buildTunConfig(endpoint)

                // 4) arranca el núcleo sobre el descriptor de la TUN.
                if (coreController == null) {
                    Libv2ray.initCoreEnv(filesDir.absolutePath, "")
                    coreController = Libv2ray.newCoreController(coreCallback)
                }
                // Only the integer fd goes to the core; the ParcelFileDescriptor stays owned by
                // the service and is closed in stopCoreAndTun.
                coreController?.startLoop(configJson, vpnInterface!!.fd)

                // 5) verificamos que el controller siga activo después de startLoop.
                if (coreController?.isRunning == true) {
                    val notifyConnected = buildForegroundNotification(
                        "Conectado · ${endpoint.transportLabel}"
                    )
                    // Using the same id as startForeground replaces the existing notification's
                    // text instead of posting a second one.
                    getSystemService(NotificationManager::class.java)
                        ?.notify(1001, notifyConnected)

                    updateState {
                        it.copy(
                            state = TunnelState.CONNECTED,
                            statusHeadline = "// CONECTADO",
                            statusDetail = endpoint.transportLabel
                        )
                    }
                    // medir latencia real con measureDelay
                    serviceScope.launch {
                        try {
                            // Yields -1 when there is no controller, and only positive results are
                            // stored, so a failed probe leaves the previous latency in place.
                            val ms = coreController?.measureDelay("http://cp.cloudflare.com/generate_204") ?: -1L
                            if (ms > 0) {
                                updateState { it.copy(latencyMs = ms) }
                            }
                        } catch (_: Throwable) { /* opcional */ }
                    }

                    // Returning here ends connectJob, while the ticker keeps running in
                    // serviceScope until it is cancelled.
                    startTelemetryTicker()
                    return
                }
                throw IllegalStateException("El núcleo no quedó en ejecución")
            } catch (t: Throwable) {
                currentCoroutineContext().ensureActive()
                // intentamos el siguiente endpoint
                if (idx == endpoints.size - 1) {
                    stopCoreAndTun()
                    updateState {
                        it.copy(
                            state = TunnelState.ERROR_NETWORK,
                            statusHeadline = "// SIN CONEXIÓN",
                            statusDetail = "Fallaron todas las rutas. Último error: ${t.message ?: "Desconocido"}"
                        )
                    }
                    // Passing true removes the notification as well as ending foreground state.
                    stopForeground(true)
                    stopSelf()
                    return
                }
            }
        }
    }

    /**
     * The loop is stopped only if it is running, and each step has its own try, so a failing
     * stopLoop still lets the fd close. Setting vpnInterface to null makes repeated calls
     * harmless.
     */
    private fun stopCoreAndTun() {
        try { if (coreController?.isRunning == true) coreController?.stopLoop() } catch (_: Throwable) {}
        try { vpnInterface?.close() } catch (_: Throwable) {}
        vpnInterface = null
    }

    private fun startTelemetryTicker() {
        tickerJob?.cancel()
        tickerJob = serviceScope.launch {
            // TrafficStats counters cover the whole device, so only their per-second differences
            // are used, never the raw totals.
            var prevRx = TrafficStats.getTotalRxBytes()
            var prevTx = TrafficStats.getTotalTxBytes()
            var uptime = 0L

            while (isActive) {
                delay(1000)
                uptime++

                val curRx = TrafficStats.getTotalRxBytes()
                val curTx = TrafficStats.getTotalTxBytes()
                // For example, prevRx 10000 and curRx 12500 give delRx 2500. coerceAtLeast(0)
                // turns a counter reset into 0 instead of a negative value.
                var delRx = (curRx - prevRx).coerceAtLeast(0)
                var delTx = (curTx - prevTx).coerceAtLeast(0)
                prevRx = curRx
                prevTx = curTx

                // si Xray expone estadísticas del outbound "proxy", tienen prioridad
                try {
                    // Only the "proxy" tag is summed. For example,
                    // "proxy,uplink,300;proxy,downlink,900;direct,uplink,50" gives up 300 and down
                    // 900. Entries without three fields are skipped, and a value that does not
                    // parse counts as 0.
                    val rawStats = coreController?.queryAllOutboundTrafficStats().orEmpty()
                    if (rawStats.isNotBlank()) {
                        // formato: "tag,direction,value;tag,direction,value;..."
                        var xrayUp = 0L
                        var xrayDown = 0L
                        rawStats.split(";").forEach { entry ->
                            val parts = entry.split(",")
                            if (parts.size == 3) {
                                val tag = parts[0]
                                val dir = parts[1]
                                val v = parts[2].toLongOrNull() ?: 0L
                                if (tag == "proxy") {
                                    if (dir == "uplink") xrayUp += v
                                    if (dir == "downlink") xrayDown += v
                                }
                            }
                        }
                        // Core figures replace the TrafficStats deltas only when some proxy
                        // traffic was reported; otherwise the device deltas stay.
                        if (xrayUp > 0L || xrayDown > 0L) {
                            delTx = xrayUp
                            delRx = xrayDown
                        }
                    }
                } catch (_: Throwable) { /* estadísticas opcionales */ }

                // downloadBps and uploadBps hold this tick's amounts, not running totals.
                updateState {
                    it.copy(
                        connectedSeconds = uptime,
                        downloadBps = delRx,
                        uploadBps = delTx,
                        state = TunnelState.CONNECTED
                    )
                }
            }
        }
    }

    /**
     * Both jobs are cancelled before teardown, so no new attempt or tick starts on an interface
     * that is being closed. The shared snapshot is then reset to its disconnected values.
     */
    private fun stopTunnel() {
        connectJob?.cancel()
        tickerJob?.cancel()
        stopCoreAndTun()
        updateState {
            it.copy(state = TunnelState.DISCONNECTED, statusHeadline = "// DESCONECTADO", statusDetail = "Desconectado", latencyMs = 0, downloadBps = 0, uploadBps = 0, connectedSeconds = 0)
        }
        stopForeground(true)
        stopSelf()
    }

    private fun parseEndpointFromLink(link: String, index: Int): InboundEndpoint? {
        return try {
            val proto = if (link.startsWith("wireguard", ignoreCase = true)) "wireguard" else "vless"
            // Detección por puerto: 4443 TLS, 801 WS, 30512 UDP; por defecto 4443
            val port = when {
                link.contains(":4443") -> 4443
                link.contains(":801")  -> 801
                link.contains(":30512") -> 30512
                else -> 4443
            }
            val label = when {
                port == 4443 -> "Ruta Segura TLS · 4443"
                port == 801  -> "Ruta Directa WS · 801"
                proto == "wireguard" || port == 30512 -> "Túnel Rápido UDP · $port"
                else -> "Ruta $index · $port"
            }
            InboundEndpoint(
                rawUrl = link,
                protocol = proto,
                host = "vpn.tunnel-host.example",
                port = port,
                transportLabel = label,
                remark = label
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Channels exist only from Android O onward. The id must match the one in
     * buildForegroundNotification, and creating an existing channel again changes nothing.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "flux_vpn_channel",
                "Flux VPN+ Tunnel",
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    /**
     * Before O the builder takes no channel. setOngoing keeps the user from swiping the
     * notification away while the tunnel runs.
     */
    private fun buildForegroundNotification(text: String): Notification {
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, "flux_vpn_channel")
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        })
            .setContentTitle("Flux VPN+")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        connectJob?.cancel()
        tickerJob?.cancel()
        stopCoreAndTun()
        // Cancelling the scope also ends any latency probe that has not finished, since those
        // probes run outside both tracked jobs.
        serviceScope.cancel()
        super.onDestroy()
    }
}
