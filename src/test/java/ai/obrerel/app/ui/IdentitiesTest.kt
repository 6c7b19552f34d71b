package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Repo
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class IdentitiesTest {
    @get:Rule val app = AppRule()
    private val c get() = app.compose

    private fun click(text: String) = c.onAllNodesWithText(text).onLast().performClick()
    private fun type(field: String, text: String) = c.onNodeWithText(field).performTextInput(text)
    private fun waitGone(text: String) = c.waitUntil(10_000) { c.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Opens Identities from the drawer, after giving the account an identity "Ada" when [make]. */
    private fun openIdentities(make: Boolean = true): String? {
        val id = if (make) runBlocking { Repo.createProfile("Ada", "") } else null
        app.waitFor("Identities")
        c.onRoot().performTouchInput { swipeRight() }
        c.onAllNodesWithText("Identities").onFirst().performClick()
        app.waitFor("Everywhere")
        return id
    }

    private fun open(name: String, tab: String?) {
        app.waitFor(name); click(name)
        if (tab != null) { app.waitFor(tab); click(tab) }
    }

    @Test
    fun identityIsCreatedSavedAndDeletedAfterConfirming() {
        openIdentities(make = false)
        app.waitFor("No identities yet", substring = true)
        click("+ New")
        type("Name", "Ada")
        click("Create")
        open("Ada", null)
        c.onAllNodesWithText("Ada").onLast().performTextReplacement("Ada L")
        click("Save")
        c.waitUntil(10_000) { Repo.profiles().value.singleOrNull()?.name == "Ada L" }
        click("Delete")
        app.waitFor("Delete Ada L?")
        click("Delete")
        app.waitFor("No identities yet", substring = true)
        assertEquals(emptyList<Any>(), Repo.profiles().value)
    }

    @Test
    fun loginIsAddedSealedAndRemoved() {
        val pid = openIdentities()
        open("Ada", "Logins")
        click("+ Add a login")
        type("Site", "mail.example")
        type("Username", "ada")
        type("Password", "pw-clear")
        type("Label", "Mail")
        click("Save login")
        app.waitFor("mail.example · ada")
        val docs = FirebaseFirestore.getInstance()
            .collection("users/${Repo.uid}/profiles/$pid/credentials").get().result.documents
        val sealed = docs.single().getString("password")!!
        assertNotEquals("pw-clear", sealed)
        assertEquals(256, Base64.decode(sealed, Base64.DEFAULT).size)
        click("Remove")
        waitGone("Mail")
    }
}
