/*
 * Covers three services the page reaches through the bridge: file.save, report.open and the update
 * check at start. file.save writes into the shared Downloads collection. report.open shows a
 * reason list in the page's language and then starts a mail. The update check offers a newer build
 * in a dialog. Each test drives MainActivity started by Host and reads what Robolectric's shadows
 * recorded: content resolver statements, dialogs, toasts and started activities. The update test
 * also moves the last-check time back in the shared preferences to let a day pass.
 */
package com.elrolix.app

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.elrolix.stubs.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageServicesTest {
    @Test
    fun fileSaveWritesThePayloadIntoDownloads() {
        val page = Page(Host.start())
        val out = ByteArrayOutputStream()
        val resolver = shadowOf(Host.app.contentResolver)
        // Whatever is written to this uri lands in out, where the test reads it back.
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/1"), out)
        val r = page.call("""{"op":"file.save","name":"a/b:c?.txt","mime":"text/plain"}""", "hello".toByteArray()).h
        assertEquals("content://media/external/downloads/1", r.getString("uri"))
        assertArrayEquals("hello".toByteArray(), out.toByteArray())
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("a_b_c_.txt", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The entry is inserted with IS_PENDING 1 and updated to 0 once the payload is written, so
        // it is not final while half written.
        assertEquals(1, insert.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // The toast is posted to the main looper, so it shows only after idling.
        Host.idle()
        assertEquals("Saved to Downloads: a_b_c_.txt", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reportOpensTheDialogInThePagesLanguageAndSendsTheMail() {
        val a = Host.start()
        val page = Page(a)
        // lang "fr" picks the French strings for the dialog and the reason. The subject prefix and
        // the body labels stay in English.
        page.call("""{"op":"report.open","lang":"fr","url":"https://webapp.example/p/1","kind":"image",
            "model":"demo-seg","media":"blob:https://webapp.example/1","excerpt":"a picture"}""")
        Host.idle()
        val d = dialog("Signaler ce contenu")!!
        assertEquals(listOf("Contenu offensant", "Contenu sexuel", "Contenu dangereux", "Fausse information", "Autre chose"),
            shadowOf(d).items.map { it.toString() })
        // Index 3 is the fourth item, "Fausse information".
        shadowOf(d).clickOnItem(3)
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("reports@elrolix.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("[elrolix app] Report: Fausse information", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        for (line in listOf("Reason: Fausse information", "Page: https://webapp.example/p/1", "Kind: image", "Model: demo-seg", "a picture"))
            assertTrue(line, body.contains(line))
        // The media URL is kept out of the mail body, while the other fields are copied in.
        assertFalse(body.contains("Media:"))
    }

    @Test
    fun aNewerBuildOnTheUpdateServerGivesADialogOnceADay() {
        val a = Host.start(updateCheck = true)
        assertTrue(Host.until(10) { dialog("Update available") != null })
        val d = dialog("Update available")!!
        // The version and size come from version.json on the stub server.
        assertEquals("Version 0.32.0 is available (25 MB).", shadowOf(d).message.toString())
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://vendor.example/app/elrolix-0.32.0.apk", open.dataString)
        // Later the same day: no second check.
        StubServer.requests.clear()
        // A second start on the same day does not fetch version.json again.
        Host.start(updateCheck = true)
        Host.until(1) { false }
        assertFalse(StubServer.requests.any { "version.json" in it })
        // A day on, an older build or a link to another host gives no dialog.
        val served = File(StubServer.root, "app/version.json")
        val saved = served.readText()
        try {
            // There are two cases: a lower versionCode, and a download URL on a host other than
            // the expected one.
            for (v in listOf(JSONObject(saved).put("versionCode", 3104), JSONObject(saved).put("url", "https://elsewhere.example/a.apk"))) {
                // A day passes since the last check.
                val prefs = Host.app.getSharedPreferences("tm", 0)
                // "updAt" holds the last check time in milliseconds. Moving it back 86,400,000 ms
                // (one day) makes the next start check again.
                prefs.edit().putLong("updAt", prefs.getLong("updAt", 0) - 86_400_000L).commit()
                served.writeText(v.toString())
                // This clears the record of shown dialogs, so an earlier update dialog cannot
                // satisfy the check below.
                org.robolectric.shadows.ShadowDialog.reset()
                StubServer.requests.clear()
                Host.start(updateCheck = true)
                // Waiting for the fetch to happen shows that the missing dialog is a refusal, not
                // a check that has not run yet.
                assertTrue(Host.until(10) { StubServer.requests.any { "version.json" in it } })
                Host.until(1) { false }
                assertNull(dialog("Update available"))
            }
        } finally { served.writeText(saved) }
    }
}
