/*
 * Drives MainActivity under Robolectric and checks, through the shadow of its WebView, how it
 * loads pages, keeps the bottom navigation in step with the page, and handles deep links, outside
 * links, load errors, pull-to-refresh, file picking, location and microphone permissions, the
 * JavaScript bridge's speech, back navigation and recreation. The fields are rebuilt for every
 * test, so each test starts with a fresh activity whose start page is already loaded. WebView
 * events are simulated by calling the installed client and chrome objects directly. Permission
 * answers are fed back with answerPermissions, which only works after the activity has asked.
 */
package com.eltenor.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.eltenor.app.MainActivity.Companion.BASE
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the start page has already
     * been requested before any test body runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val web = activity.requireViewById<WebView>(R.id.web)
    private val nav = activity.requireViewById<BottomNavigationView>(R.id.nav)
    /**
     * The shadow records loads, reloads, history and the JavaScript interfaces, and it exposes the
     * clients the activity installed, so client and chrome are the activity's own handlers.
     */
    private val page = shadowOf(web)
    private val client = page.webViewClient
    private val chrome = page.webChromeClient

    /**
     * mainFrame false marks a subresource, which lets the error test tell a failed image apart
     * from a failed page.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * granted stays null until the activity answers; deny leaves an empty list, so a test can tell
     * no answer from a refusal.
     */
    private class Ask(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { granted = emptyList() }
    }

    /**
     * Replies to the latest permission request with its own request code and permission names, and
     * the results are given in the order the permissions were requested.
     */
    private fun answerPermissions(vararg results: Int) = shadowOf(activity).lastRequestedPermission.let {
        activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, results)
    }

    @Test fun startsOnTheThemeWithTheSiteLoaded() {
        assertEquals(R.style.Theme_IranGard, shadowOf(activity).callGetThemeResId())
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" AppPortalApp/1.0.0"))
        assertTrue(page.getJavascriptInterface("IGNative") is MainActivity.NativeBridge)
        // The start page is BASE with a trailing slash.
        assertEquals("$BASE/", page.lastLoadedUrl)
    }

    /**
     * Choosing the map tab again from a map subpage loads the tab's page once more. A finished
     * page moves the selection to its tab without loading anything, so the last load stays the map
     * URL.
     */
    @Test fun tabsLoadTheirPagesAndFollowThePage() {
        nav.selectedItemId = R.id.tab_map
        assertEquals("$BASE/map?near=1", page.lastLoadedUrl)
        web.loadUrl("$BASE/map/place/7")
        nav.selectedItemId = R.id.tab_map
        assertEquals("$BASE/map?near=1", page.lastLoadedUrl)
        client.onPageFinished(web, "$BASE/travel/bookings/3")
        assertEquals(R.id.tab_trips, nav.selectedItemId)
        assertEquals("$BASE/map?near=1", page.lastLoadedUrl)
    }

    /**
     * On /assistant/chat the AI tab counts as already there and loads nothing. The home tab always
     * loads BASE/, even though the page was not the home page.
     */
    @Test fun aTabLoadsNothingWhenThePageIsAlreadyThereExceptHome() {
        web.loadUrl("$BASE/assistant/chat")
        nav.selectedItemId = R.id.tab_ai
        assertEquals("$BASE/assistant/chat", page.lastLoadedUrl)
        nav.selectedItemId = R.id.tab_home
        assertEquals("$BASE/", page.lastLoadedUrl)
    }

    /**
     * The www host counts as the site's own. /u/ and /account/ pages select the profile tab, and
     * /wallet selects trips. The url is the failure message, so a mismatch names the page.
     */
    @Test fun eachPageSelectsItsTab() {
        mapOf("https://www.appportal.example/assistant" to R.id.tab_ai, "$BASE/u/ali" to R.id.tab_profile,
            "$BASE/wallet" to R.id.tab_trips, "$BASE/account/edit" to R.id.tab_profile, "$BASE/" to R.id.tab_home,
        ).forEach { (url, tab) -> client.onPageFinished(web, url); assertEquals(url, tab, nav.selectedItemId) }
        // None of these selections loaded a page, so the start page is still the last load.
        assertEquals("$BASE/", page.lastLoadedUrl)
    }

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    /**
     * Launches a second activity with the link and returns the shadow of that activity's WebView.
     */
    private fun launchedWith(link: Intent) =
        shadowOf(Robolectric.buildActivity(MainActivity::class.java, link).setup().get().requireViewById<WebView>(R.id.web))

    /**
     * The manifest must route the link to MainActivity. A link from the m. host is loaded
     * unchanged at launch, and a link delivered to the running activity is loaded too.
     */
    @Test fun deepLinksOpenAtLaunchAndWhileRunning() {
        val link = view("https://m.appportal.example/trip/5")
        assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        assertEquals("https://m.appportal.example/trip/5", launchedWith(link).lastLoadedUrl)
        controller.newIntent(view("$BASE/me"))
        assertEquals("$BASE/me", page.lastLoadedUrl)
    }

    /**
     * A host that only ends in the same letters without a dot boundary, and a non-hierarchical
     * appportal: URI, are both ignored, so the page stays on the start page.
     */
    @Test fun linksToOtherHostsAreIgnored() {
        assertEquals("$BASE/", launchedWith(view("https://xappportal.example/me")).lastLoadedUrl)
        controller.newIntent(view("appportal:me"))
        assertEquals("$BASE/", page.lastLoadedUrl)
    }

    @Test fun outsideLinksOpenElsewhereOrAreDropped() {
        // Returning false lets the WebView load an own-site link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.appportal.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/q")))
        assertEquals(Uri.parse("https://maps.example/q"), shadowOf(activity).nextStartedActivity.data)
        // checkActivities(true) makes Robolectric fail any start that no activity can resolve. The
        // link is still reported as handled, and no activity is started.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("nothing:handles-this")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * A subresource error leaves the offline view hidden; only a main-frame error shows it. Retry
     * hides it again and reloads exactly once.
     */
    @Test fun aFailedPageShowsOfflineUntilRetried() {
        val offline = activity.requireViewById<View>(R.id.offline)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        client.onReceivedError(web, request("$BASE/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, offline.visibility)
        client.onReceivedError(web, request("$BASE/"), error)
        assertEquals(View.VISIBLE, offline.visibility)
        activity.requireViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(1, page.reloadInvocations)
    }

    /**
     * canChildScrollUp follows the WebView's scroll offset, so a pull only refreshes at offset 0.
     */
    @Test fun pullRefreshesAtTheTopAndProgressFollowsTheLoad() {
        val swipe = activity.requireViewById<SwipeRefreshLayout>(R.id.swipe)
        val progress = activity.requireViewById<View>(R.id.progress)
        web.scrollTo(0, 300)
        assertTrue(swipe.canChildScrollUp())
        web.scrollTo(0, 0)
        assertFalse(swipe.canChildScrollUp())
        // The listener is read by reflection because the layout offers no public way to fire it,
        // so this step depends on that private field name.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        assertEquals(1, page.reloadInvocations)
        // A progress of 40 shows the bar. onPageFinished then hides it and ends the refresh
        // spinner.
        chrome.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        swipe.isRefreshing = true
        client.onPageFinished(web, "$BASE/")
        assertEquals(View.GONE, progress.visibility)
        assertFalse(swipe.isRefreshing)
    }

    private val params = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /**
     * Opening a second chooser before the first is answered makes the activity answer the first
     * with null. The picked photo then goes to the second callback as a one-element list, giving
     * [null, [photo]].
     */
    @Test fun pickedImagesGoToThePageAndAnEarlierChooserGetsNull() {
        val answers = mutableListOf<List<Uri>?>()
        chrome.onShowFileChooser(web, { answers += it?.toList() }, params)
        chrome.onShowFileChooser(web, { answers += it?.toList() }, params)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/*", picker.type)
        val photo = Uri.parse("content://media/photo/1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(null, listOf(photo)), answers)
    }

    /**
     * Without a held permission, the prompt asks for fine and then coarse location. Coarse alone,
     * granted as the second result, counts as allowed. Once coarse is held, the second prompt is
     * answered true at once, without asking.
     */
    @Test fun locationIsGrantedWhenHeldElseAskedAndTheAnswerHandedOn() {
        val answers = mutableListOf<Boolean>()
        chrome.onGeolocationPermissionsShowPrompt("$BASE/", { _, allow, _ -> answers += allow })
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(PERMISSION_DENIED, PERMISSION_GRANTED)
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("$BASE/", { _, allow, _ -> answers += allow })
        assertEquals(listOf(true, true), answers)
    }

    /**
     * An own-host request for audio capture makes the activity ask for RECORD_AUDIO. Once that is
     * granted, the page is given exactly the audio resource.
     */
    @Test fun theMicrophoneGoesToTheOwnHostAfterThePermission() {
        val ask = Ask("https://appportal.example", RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(ask)
        assertEquals(RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(PERMISSION_GRANTED)
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), ask.granted)
    }

    /**
     * Even with RECORD_AUDIO already held, a look-alike host and a video request from BASE are
     * refused outright. Each granted becomes an empty list, not null.
     */
    @Test fun otherHostsAndOtherResourcesAreDenied() {
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        for (ask in listOf(Ask("https://xappportal.example", RESOURCE_AUDIO_CAPTURE), Ask(BASE, RESOURCE_VIDEO_CAPTURE))) {
            chrome.onPermissionRequest(ask)
            assertEquals(emptyList<String>(), ask.granted)
        }
    }

    /**
     * These are getters, so each read returns the current bridge and the latest TextToSpeech
     * instance.
     */
    private val bridge get() = page.getJavascriptInterface("IGNative") as MainActivity.NativeBridge
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test fun thePageSpeaksInPersianAndStops() {
        // speak only succeeds once the engine has reported SUCCESS. "fa" selects the fa-IR locale,
        // and the version matches the user agent suffix.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(bridge.speak("salam", "fa"))
        assertEquals("salam", tts.lastSpokenText)
        assertEquals(Locale("fa", "IR"), tts.currentLanguage)
        bridge.stop()
        assertTrue(tts.isStopped)
        assertEquals("1.0.0", bridge.version())
    }

    @Test fun speechWaitsForTheEngineFallsBackToEnglishAndIsCut() {
        // Before init, speak returns false and nothing is spoken.
        assertFalse(bridge.speak("early", "fa"))
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // An unsupported language such as "de" falls back to Locale.US, and the 5000-character
        // text is cut to 3900 characters.
        assertTrue(bridge.speak("a".repeat(5000), "de"))
        assertEquals(3900, tts.lastSpokenText.length)
        assertEquals(Locale.US, tts.currentLanguage)
    }

    /**
     * With two history entries, back returns to the first entry and the activity stays open. With
     * no earlier entry, back finishes the activity. Back still steps through the WebView history
     * after a finish was requested.
     */
    @Test fun backGoesBackInTheSiteThenLeaves() {
        page.pushEntryToHistory("$BASE/")
        page.pushEntryToHistory("$BASE/me")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("$BASE/", web.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        page.pushEntryToHistory("$BASE/map?near=1")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("$BASE/", web.url)
    }

    /**
     * Recreation restores the WebView state, so the new WebView is on the last page and can still
     * go back.
     */
    @Test fun historySurvivesRecreation() {
        page.pushEntryToHistory("$BASE/")
        page.pushEntryToHistory("$BASE/travel/bookings")
        val again = controller.recreate().get().requireViewById<WebView>(R.id.web)
        assertEquals("$BASE/travel/bookings", again.url)
        assertTrue(again.canGoBack())
    }
}
