/*
 * Exercises FluxWorkerClient against StandInServer and against a throwaway JDK HttpServer that
 * serves one fixed status reply. statusReply starts that server on a free loopback port and points
 * the app at it. It then saves a session and returns what checkStatusAndFetchRoutes parses from
 * the JSON. The @After hook stops any such server and points the app back at StandInServer.base,
 * so no test inherits another's addresses.
 */
package com.talratec.fluxvpn.api

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.talratec.fluxvpn.StandInServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FluxWorkerClientTest {
    private val client = FluxWorkerClient(ApplicationProvider.getApplicationContext())
    /**
     * Used in these tests as an address where no request gets an answer, to force the fallback and
     * failure paths.
     */
    private val closedPort = "http://127.0.0.1:1"
    private var canned: HttpServer? = null

    @After
    fun stop() {
        canned?.stop(0)
        // Without this reset, a test that pointed the app at closedPort or a canned port would
        // leave the next test talking to nothing.
        StandInServer.pointAppAt(StandInServer.base)
    }

    /** The status reply a server gives as [json], read through checkStatusAndFetchRoutes. */
    private fun statusReply(json: String): AccountStatusResponse {
        // Stopping the previous server first lets one test call statusReply more than once, as
        // plainLinksAreLabelledByPort does.
        canned?.stop(0)
        // Port 0 lets the OS choose a free port, which is read back from address.port when the app
        // is pointed at it.
        canned = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/status") { exchange ->
                val body = json.toByteArray()
                // The declared length is the UTF-8 byte count, which differs from the string
                // length when the JSON has non-ASCII text.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        StandInServer.pointAppAt("http://127.0.0.1:${canned!!.address.port}")
        // A saved session is set before every status call here, as bothDownGiveTheClientMessages
        // also does.
        client.saveSession("ana")
        return runBlocking { client.checkStatusAndFetchRoutes() }
    }

    @Test
    fun apiDownFallsBackToTheWorker() = runBlocking {
        StandInServer.accounts(StandInServer.account("bob", enable = true, links = listOf("vless://id@127.0.0.1:801#ws")))
        // Only the api address is closed while the rest stays on StandInServer.base, so
        // registration, login and status succeed only through the worker path.
        StandInServer.pointAppAt(StandInServer.base, api = "$closedPort/api")

        val registered = client.registerAccount("Neo", 3)
        assertTrue(registered.success)
        // The request for 3 GB is stored as 3 shl 30 = 3221225472 bytes, under the lower-cased key
        // "neo".
        assertEquals(3L shl 30, StandInServer.stored("neo")!!.getLong("totalBytes"))

        val login = client.loginAccount("bob")
        assertTrue(login.success)
        assertEquals("bob", client.savedEmail)
        assertEquals(801, login.endpoints.single().port)

        assertTrue(client.checkStatusAndFetchRoutes().enable)
    }

    @Test
    fun bothDownGiveTheClientMessages() = runBlocking {
        StandInServer.pointAppAt(closedPort)
        val registered = client.registerAccount("neo", 3)
        assertEquals("No se pudo conectar con el servidor. Verifica tus datos móviles o Wi-Fi.", registered.message)
        // A failed registration leaves no saved email behind.
        assertNull(client.savedEmail)
        assertEquals("Error de conexión. Verifica tus datos móviles o Wi-Fi.", client.loginAccount("neo").message)
        client.saveSession("neo")
        assertEquals("No se pudo verificar el estado de la cuenta.", client.checkStatusAndFetchRoutes().message)
    }

    @Test
    fun endpointsWithLabelsComeBeforePlainLinks() {
        // When endpoints are present, links is ignored and the entry with an empty url is dropped.
        // An unlabelled entry is named by its 1-based array position, so 9000 becomes "Ruta 3".
        // totalBytes and usedBytes win over totalGB and usedTraffic.
        val res = statusReply("""{"success":true,"enable":true,"totalBytes":5,"totalGB":9,"usedBytes":2,"usedTraffic":7,
            "endpoints":[{"url":""},{"url":"vless://id@h:801#a","label":"Mi ruta"},{"url":"vless://id@h:9000"}],
            "links":["vless://id@h:4443"]}""")
        assertEquals(listOf("Mi ruta", "Ruta 3 · 9000"), res.endpoints.map { it.transportLabel })
        assertEquals(5L, res.totalBytes)
        assertEquals(2L, res.usedBytes)
    }

    @Test
    fun plainLinksAreLabelledByPort() {
        val res = statusReply("""{"success":true,"enable":true,"totalGB":9,"usedTraffic":7,"links":[
            "vless://id@h:4443","vless://id@h:801","wireguard://k@h:51820?publickey=p","vless://id@h:30512","vless://id@h:9000"]}""")
        // Ports 4443, 801, 51820 and 30512 get fixed names, and any other port becomes "Ruta" plus
        // its position in links.
        assertEquals(
            listOf("Ruta Segura TLS · 4443", "Ruta Directa WS · 801", "Túnel Rápido UDP · 51820", "Túnel Rápido UDP · 30512", "Ruta 5 · 9000"),
            res.endpoints.map { it.transportLabel },
        )
        // Without totalBytes, totalGB 9 becomes 9 shl 30 bytes, while usedTraffic 7 is taken as
        // bytes unchanged.
        assertEquals(9L shl 30, res.totalBytes)
        assertEquals(7L, res.usedBytes)
        // With neither size field present, the total defaults to 1 shl 30 bytes.
        assertEquals(1L shl 30, statusReply("""{"success":true}""").totalBytes)
    }
}
