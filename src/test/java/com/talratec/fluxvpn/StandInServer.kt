package com.talratec.fluxvpn

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Starts stubs/account-server once per JVM on a free loopback port and points the app's API and
 * Worker settings, and the probe's server address, at this machine; the accounts file is target/accounts.json (kept between runs).
 */
object StandInServer {
    val file = File("target/accounts.json")
    val base: String

    init {
        base = System.getProperty("fluxvpn.server") ?: start()
        pointAppAt(base)
    }

    private fun start(): String {
        val process = ProcessBuilder("python3", "stubs/account-server/account_server.py", file.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("account server did not start")
        val url = "http://" + line.substringAfter("listening on ")
        System.setProperty("fluxvpn.server", url)
        return url
    }

    fun pointAppAt(server: String, api: String = "$server/api") {
        System.setProperty("fluxvpn.api.base", api)
        System.setProperty("fluxvpn.worker.base", server)
        System.setProperty("fluxvpn.vps.ip", "127.0.0.1")
    }

    /** Replaces the server's accounts. */
    fun accounts(vararg accounts: JSONObject) = file.writeText(JSONObject().put("accounts", JSONArray(accounts.toList())).toString())

    fun account(name: String, enable: Boolean, usedBytes: Long = 0, reason: String? = null, links: List<Any> = emptyList()): JSONObject =
        JSONObject().put("name", name).put("subId", "sub-$name").put("quotaGb", 10).put("totalBytes", 10L shl 30)
            .put("enable", enable).put("reason", reason ?: JSONObject.NULL).put("usedBytes", usedBytes).put("links", JSONArray(links))

    fun stored(name: String): JSONObject? {
        val list = JSONObject(file.readText()).getJSONArray("accounts")
        return (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getString("name") == name }
    }
}
