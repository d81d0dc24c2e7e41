/*
 * Checks how MainActivity turns the WebView's permission requests and file inputs into Android
 * permission prompts, and what it shows after refusals. Req is a PermissionRequest that records
 * whether it was granted or denied. ask hands a Req to the activity's WebChromeClient. answer
 * plays the user's reply to the last system prompt, through the shadow application and
 * onRequestPermissionsResult. shown counts dialogs by title. The notification test moves the
 * stored ask time back to get past the weekly gap between prompts.
 */
package com.elrolix.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    /**
     * Takes an origin and the resources asked for. grant records the list it is given, and deny
     * sets a flag.
     */
    private class Req(private val from: String, private vararg val what: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(*what)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /**
     * The page's own origin; requests from any other origin are denied.
     */
    private val ours = "https://webapp.example/"
    private fun ask(a: MainActivity, r: Req) = shadowOf(a.web).webChromeClient.onPermissionRequest(r)
    // The user answers the system prompt; [late] is whether the prompt was on screen a while.
    private fun answer(a: MainActivity, allow: Boolean, late: Boolean = true) {
        val p = shadowOf(a).lastRequestedPermission
        if (late) Host.until(1) { false }
        // Granting on the shadow first makes later permission checks agree with the result passed
        // below.
        if (allow) shadowOf(Host.app).grantPermissions(*p.requestedPermissions)
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions,
            IntArray(p.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        Host.idle()
    }
    /**
     * Counts every dialog shown with this title, so the count does not drop when a dialog is
     * dismissed.
     */
    private fun shown(title: String) = ShadowDialog.getShownDialogs().count { shadowOf(it).title?.toString() == title }

    @Test
    fun theCameraIsGrantedAfterThePromptAndOnlyToThePage() {
        val a = Host.start()
        val cam = Req(ours, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        ask(a, cam)
        // A video capture request leads to a prompt for CAMERA.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(a).lastRequestedPermission.requestedPermissions)
        answer(a, true)
        // After the user allows the prompt, the WebView request is granted exactly the resources
        // it asked for.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), cam.granted)
        val other = Req("https://elsewhere.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        ask(a, other)
        assertTrue(other.denied)
        // Any request that also names a resource outside the expected ones, here MIDI sysex, is
        // denied whole, even from the page's origin.
        val odd = Req(ours, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX)
        ask(a, odd)
        assertTrue(odd.denied)
    }

    @Test
    fun aLastingRefusalLeadsToTheSettingsDialog() {
        val a = Host.start()
        val mic = Req(ours, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // A first refusal only denies the request; the settings dialog does not come yet.
        ask(a, mic); answer(a, false)
        assertTrue(mic.denied)
        assertEquals(0, shown("Microphone is off"))
        // A second refusal of the same permission shows the settings dialog.
        ask(a, Req(ours, PermissionRequest.RESOURCE_AUDIO_CAPTURE)); answer(a, false)
        assertEquals(1, shown("Microphone is off"))
        dialog("Microphone is off")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        // Its positive button opens the app's details screen in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Refused by the system at once, without showing its prompt: straight to the settings dialog.
        ask(a, Req(ours, PermissionRequest.RESOURCE_VIDEO_CAPTURE)); answer(a, false, late = false)
        assertEquals(1, shown("Camera is off"))
    }

    @Test
    fun theNotificationPromptComesAtMostThriceAWeekApart() {
        val a = Host.start()
        val page = Page(a)
        val prefs = Host.app.getSharedPreferences("tm", 0)
        // Starting a download while notifications are not allowed is what brings the prompt.
        fun download() = page.call(JSONObject().put("op", "downloads.start").put("model", Files.spec(Files.SEG)))
        val title = "Allow notifications?"
        download(); Host.idle()
        assertEquals(1, shown(title))
        // The app's own dialog comes first; its positive button leads to the system prompt, which
        // is refused next.
        dialog(title)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        answer(a, false)
        // A download right after that refusal asks nothing: the week has not passed.
        download(); Host.idle()
        assertEquals(1, shown(title))
        // Three more downloads follow, each with the last ask moved 8 days back (8 × 86,400,000 =
        // 691,200,000 ms), past the weekly gap.
        for (n in 2..4) {
            prefs.edit().putLong("notifAskedAt", prefs.getLong("notifAskedAt", 0) - 8 * 86_400_000L).commit()
            download(); Host.idle()
        }
        // After a refusal the system keeps, the later asks lead to the settings dialog instead,
        // and there is none after the third.
        assertEquals(1, shown(title))
        assertEquals(2, shown("Notifications are off"))
        assertEquals(3, prefs.getInt("notifAsks", 0))
    }

    // The page's <input type=file>, with or without capture.
    private fun chooser(capture: Boolean, type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
    }

    @Test
    fun theFileInputTakesAPhotoWithTheCamera() {
        val a = Host.start()
        var got: Array<Uri>? = null
        val cb = ValueCallback<Array<Uri>> { got = it }
        // Returning true means the activity took the callback and will answer it.
        assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, cb, chooser(true, "image/*")))
        // Capture needs the camera, so the permission prompt is answered first.
        answer(a, true)
        val shot = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val uri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The photo goes to a FileProvider uri under camera/; only its directory is checked, since
        // the file name differs each time.
        assertEquals("content://com.elrolix.app.fileprovider/camera/", uri.toString().substringBeforeLast('/') + "/")
        // The camera returns no data Intent, so the uri handed to the page is the one given in
        // EXTRA_OUTPUT.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(uri), got)
        // Without capture the page's own chooser runs.
        got = null
        shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, cb, chooser(false, "*/*"))
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // For a plain pick, the uri in the result's data is what the page receives.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://docs/1")), got)
    }
}
