/*
 * Drives MainActivity through the account flows (sign-in, sign-up, polling, refresh and logout).
 * Each test writes the server's accounts file first, then checks the screens or the stored file.
 * Every check waits through waitFor, because the app answers from the network and its own polling
 * rather than at once.
 */
package com.talratec.fluxvpn

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1-5 and 12, run from MainActivity against the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : JobsTestBase() {
    /**
     * Types into the one node that accepts text; onNode fails if a screen ever shows more than one
     * such field.
     */
    private fun typeName(name: String) = compose.onNode(hasSetTextAction()).performTextInput(name)

    @Test
    fun openWithoutSessionShowsSignInAndWithSessionTheDashboard() {
        launch()
        compose.onNodeWithText("INICIAR SESIÓN").assertExists()
        StandInServer.accounts(StandInServer.account("ana", enable = true))
        launch("ana")
        waitFor("ana")
        waitFor("// CUENTA ACTIVA")
    }

    @Test
    fun createAccountOfTenGigabytes() {
        launch()
        // Moves the slider straight to 10 through its SetProgress semantics action, as the end of
        // a drag would.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        compose.onNodeWithText("Total: 4630 CUP").assertExists()
        typeName("ab")
        // A two-letter name must be refused with a message before any account "ab" reaches the
        // accounts file.
        click("CREAR CUENTA")
        waitFor("El nombre de usuario debe tener al menos 3 caracteres.")
        assertNull(StandInServer.stored("ab"))

        // performTextInput adds to the text already in the field, so the name becomes "abc".
        typeName("c")
        click("CREAR CUENTA")
        waitFor("// PENDIENTE")
        waitFor("Cuenta creada (10 GB). Esperando activación.")
        val stored = StandInServer.stored("abc")!!
        assertFalse(stored.getBoolean("enable"))
        // 10L shl 30 is 10 GiB, or 10737418240 bytes, matching the chosen 10 GB quota.
        assertEquals(10L shl 30, stored.getLong("totalBytes"))
    }

    @Test
    fun signInWithExistingUnknownAndBlankName() {
        StandInServer.accounts(StandInServer.account("bob", enable = true, usedBytes = 3L shl 29))
        launch()
        click("INICIAR SESIÓN")
        waitFor("Ingresa tu nombre de usuario.")
        typeName("zed")
        click("INICIAR SESIÓN")
        waitFor("Usuario no encontrado.")
        // The test expects "Bob" to find the account stored as "bob".
        compose.onNode(hasSetTextAction()).performTextReplacement("Bob")
        click("INICIAR SESIÓN")
        waitFor("// CUENTA ACTIVA")
        // 3L shl 29 is 1.5 GiB, shown against the 10 GiB total that StandInServer.account writes.
        waitFor("Uso: 1.50 GB de 10.00 GB")
    }

    @Test
    fun pendingAccountTurnsActiveOnThePoll() {
        StandInServer.accounts(StandInServer.account("carl", enable = false))
        launch("carl")
        waitFor("// PENDIENTE")
        StandInServer.accounts(StandInServer.account("carl", enable = true))
        // Nothing is tapped between the two account files, so only the app's own poll can change
        // the screen within the 15-second wait.
        waitFor("// CUENTA ACTIVA")
    }

    @Test
    fun refreshShowsNewUsage() {
        StandInServer.accounts(StandInServer.account("dana", enable = true))
        launch("dana")
        waitFor("Uso: 0 B de 10.00 GB")
        StandInServer.accounts(StandInServer.account("dana", enable = true, usedBytes = 2L shl 30))
        compose.onNodeWithContentDescription("Actualizar").performClick()
        waitFor("Uso: 2.00 GB de 10.00 GB")
    }

    @Test
    fun logoutReturnsToSignInAndForgetsTheSession() {
        StandInServer.accounts(StandInServer.account("eve", enable = true))
        launch("eve")
        click("CERRAR SESIÓN")
        waitFor("INICIAR SESIÓN")
        // Logout must also clear the stored session, read back through a fresh client.
        assertNull(client.savedEmail)
    }
}
