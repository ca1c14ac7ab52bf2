/*
 * Gives each job test a fresh start: an empty accounts file and default tunnel telemetry. Each
 * test then opens MainActivity through ActivityScenario and reads its Compose tree with the rule.
 * launch must come before waitFor or click, which both act on the screen of the activity it
 * starts.
 */
package com.talratec.fluxvpn

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talratec.fluxvpn.api.FluxWorkerClient
import com.talratec.fluxvpn.vpn.FluxVpnService
import com.talratec.fluxvpn.vpn.TunnelTelemetry
import org.junit.Before
import org.junit.Rule

/** Runs jobs from MainActivity as a user would, against the stand-in account server. */
abstract class JobsTestBase {
    /**
     * An empty rule, since the activity is started by launch and not by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A new client on each use, so anything it saves must live in storage for MainActivity to see
     * it.
     */
    protected val client get() = FluxWorkerClient(ApplicationProvider.getApplicationContext<Context>())
    protected lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun resetServerAndTelemetry() {
        StandInServer.pointAppAt(StandInServer.base)
        StandInServer.accounts()
        // Telemetry is reset because the service's state is not tied to one activity or one test.
        FluxVpnService.updateState { TunnelTelemetry() }
    }

    /** Starts MainActivity, closing the one before, with a saved session for [session] if given. */
    protected fun launch(session: String? = null) {
        scenario?.close()
        // The session is saved before launch so the activity finds it on start; its subId matches
        // the one StandInServer.account writes.
        session?.let { client.saveSession(it, "sub-$it") }
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    protected fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first, because the screens scroll and the target can lie below the visible area.
     */
    protected fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
}
