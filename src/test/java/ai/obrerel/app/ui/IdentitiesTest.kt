/*
 * Robolectric tests that drive the Identities screens through AppRule's Compose rule and find each
 * control by its visible text. Most tests create the identity "Ada" through Repo, then open
 * Identities from the drawer and, with open(), that identity and one of its tabs. Besides the
 * screen, they check Repo's profiles, the Firestore credentials collection, the latest toast, and
 * the Intents the app starts for the file picker and the browser.
 */
package ai.obrerel.app.ui

import ai.obrerel.app.AppRule
import ai.obrerel.app.data.Repo
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

    /**
     * Where a text sits on several nodes, as "Delete" does on the identity and in its confirm
     * dialog, the last match is the one clicked.
     */
    private fun click(text: String) = c.onAllNodesWithText(text).onLast().performClick()
    private fun type(field: String, text: String) = c.onNodeWithText(field).performTextInput(text)
    private fun waitGone(text: String) = c.waitUntil(10_000) { c.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Opens Identities from the drawer, after giving the account an identity "Ada" when [make]. */
    private fun openIdentities(make: Boolean = true): String? {
        // The profile is written through Repo before the screen opens, so it is already listed;
        // its id lets a test build Firestore paths under it.
        val id = if (make) runBlocking { Repo.createProfile("Ada", "") } else null
        app.drawer("Identities")
        app.waitFor("Everywhere")
        return id
    }

    private fun open(name: String, tab: String?) {
        app.waitFor(name); click(name)
        // performScrollTo runs before assertIsDisplayed, which would fail for a tab that is laid
        // out off screen.
        if (tab != null) { app.waitFor(tab); c.onNodeWithText(tab).performScrollTo().assertIsDisplayed().performClick() } // on a 320 dp screen
    }

    @Test
    fun identityIsCreatedSavedAndDeletedAfterConfirming() {
        openIdentities(make = false)
        app.waitFor("No identities yet", substring = true)
        click("+ New")
        type("Name", "Ada")
        click("Create")
        waitGone("New identity") // the dialog, whose field also shows "Ada"
        open("Ada", null)
        // performTextReplacement replaces the whole text of the last "Ada" node, so the name
        // becomes exactly "Ada L" and not "AdaAda L".
        c.onAllNodesWithText("Ada").onLast().performTextReplacement("Ada L")
        click("Save")
        // The rename is confirmed in Repo's data, not only on screen; singleOrNull gives null for
        // zero or several profiles, so exactly one must exist.
        app.until(10_000) { Repo.profiles().value.singleOrNull()?.name == "Ada L" }
        click("Delete")
        app.waitFor("Delete Ada L?")
        click("Delete")
        app.waitFor("No identities yet", substring = true)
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
        waitGone("Save login")
        app.waitFor("mail.example · ada")
        val docs = FirebaseFirestore.getInstance()
            .collection("users/${Repo.uid}/profiles/$pid/credentials").get().result.documents
        val sealed = docs.single().getString("password")!!
        assertNotEquals("pw-clear", sealed)
        // The stored password must differ from the typed one and must Base64-decode to exactly 256
        // bytes.
        assertEquals(256, Base64.decode(sealed, Base64.DEFAULT).size)
        click("Remove")
        waitGone("Mail")
    }

    /**
     * Answers the document picker as the system would: it finds the ACTION_OPEN_DOCUMENT request
     * among the activities started for result and returns RESULT_OK with the temp file's Uri. The
     * sequence ends at the first null, so first() throws if no such request was made.
     */
    private fun pick(size: Int) {
        click("+ Add a document")
        val f = File.createTempFile("doc", ".txt").apply { writeBytes(ByteArray(size)) }
        val a = shadowOf(c.activity)
        val asked = generateSequence { a.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        a.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    @Test
    fun documentIsUploadedOneOverTheCapRefusedAndDeleted() {
        openIdentities()
        open("Ada", "Documents")
        app.waitFor("No documents yet.")
        pick(1000)
        app.waitFor("document")
        // 700_001 bytes is one byte over 700,000, which the toast calls 700 KB. That upload must
        // be refused while the 1,000-byte one stays, so a single Delete empties the list again.
        pick(700_001)
        app.until(10_000) { ShadowToast.getTextOfLatestToast()?.endsWith("capped at 700 KB.") == true }
        click("Delete")
        app.waitFor("No documents yet.")
    }

    private fun connectAndDisconnect(status: String) {
        app.waitFor("Mail")
        c.onAllNodesWithText("Connect").onFirst().performClick()
        var link: Intent? = null
        // The browser's place: the first ACTION_VIEW started (other intents, e.g. a permission ask, are skipped).
        app.until(10_000) { link = shadowOf(c.activity.application).nextStartedActivity; link?.action == Intent.ACTION_VIEW }
        // Fetching the link does what a browser opening it would do. The app then has to notice
        // the change on its own, within 20 s.
        URL(link!!.dataString).readText()
        app.waitFor(status, ms = 20_000)
        click("Disconnect")
        waitGone(status)
    }

    @Test
    fun appIsConnectedThroughItsLinkAndDisconnectedHereAndEverywhere() {
        openIdentities()
        open("Ada", "Apps")
        connectAndDisconnect("connected to this identity")
        click("← Back")
        open("Everywhere", null)
        connectAndDisconnect("connected · every identity")
    }
}
