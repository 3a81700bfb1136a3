/*
 * Hosts the website in a WebView and adds native features around it. onCreate wires the WebView
 * clients, the bottom navigation and the speech engine, then restores saved WebView state or loads
 * a same-site deep link, falling back to the site root. When the page asks for location, the
 * microphone or files, its callback is held in a field until the matching activity-result launcher
 * answers it. Each finished page load moves the selected tab to match the URL, and tab taps load
 * their mapped paths. NativeBridge lets page scripts use speech once the engine reports that it is
 * ready.
 */
package com.eltenor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.eltenor.app.databinding.ActivityMainBinding
import java.util.Locale

/**
 * Thin native shell around the live website.
 * The WebView loads the website as-is. The app adds: splash,
 * native bottom navigation, deep links, image uploads,
 * location and microphone permissions, and text-to-speech for the page.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Only one chooser callback is held at a time; it is cleared after delivery so the WebView
     * gets exactly one answer per chooser.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A single slot: a second location prompt that arrives before the first result replaces the
     * first prompt's origin and callback.
     */
    private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
    private var pendingAudio: PermissionRequest? = null
    private var tts: TextToSpeech? = null
    /**
     * Set only by the asynchronous init callback; until it reports SUCCESS, speak returns false
     * and says nothing.
     */
    private var ttsReady = false

    // Real page paths (browser history). The web app uses clean paths like
    // /map?near=1 — not /#/…
    private val tabs = linkedMapOf(
        R.id.tab_home to "/",
        R.id.tab_map to "/map?near=1",
        R.id.tab_ai to "/assistant",
        R.id.tab_trips to "/travel/bookings",
        R.id.tab_profile to "/me"
    )

    /**
     * On cancel the picker returns an empty list, so the page gets an empty array and its file
     * input is still completed.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        fileCallback?.onReceiveValue(uris.toTypedArray()); fileCallback = null
    }
    /**
     * Counts as granted if either fine or coarse location was allowed; retain is false, so WebView
     * does not remember the answer.
     */
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val granted = results.values.any { it }
        pendingGeo?.let { (origin, cb) -> cb.invoke(origin, granted, false) }
        pendingGeo = null
    }
    /**
     * Grants only audio capture, even if the page's request listed other resources.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pendingAudio?.let { if (granted) it.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else it.deny() }
        pendingAudio = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWebView()
        setupNav()
        // Initialization is asynchronous, and the language is set to US English only after
        // success.
        tts = TextToSpeech(this) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) tts?.language = Locale.US
        }

        binding.retry.setOnClickListener { binding.offline.visibility = View.GONE; binding.web.reload() }
        binding.swipe.setOnRefreshListener { binding.web.reload() }
        // allow pull-to-refresh only when scrolled to top
        binding.swipe.setOnChildScrollUpCallback { _, _ -> binding.web.scrollY > 0 }

        val deep: Uri? = intent?.data
        if (savedInstanceState != null) binding.web.restoreState(savedInstanceState)
        else binding.web.loadUrl(if (deep != null && isOwnHost(deep.host)) deep.toString() else "$BASE/")

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Turning the callback off lets the dispatcher run the default back action, such
                // as finishing. Turning it back on restores WebView history handling for later
                // presses.
                if (binding.web.canGoBack()) binding.web.goBack()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
            }
        })
    }

    private fun setupWebView() = with(binding.web) {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            // The suffix lets the website tell that it runs inside this app.
            userAgentString = "$userAgentString AppPortalApp/1.0.0"
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        addJavascriptInterface(NativeBridge(), "IGNative")

        webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load same-site URLs itself. Other URLs go to an
            // external app, and runCatching swallows the failure when no app can open them, so the
            // link is still consumed.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val url = req.url
                if (isOwnHost(url.host)) return false // stay in app
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                return true
            }
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { binding.offline.visibility = View.GONE }
            override fun onPageFinished(view: WebView, url: String) {
                binding.swipe.isRefreshing = false
                binding.progress.visibility = View.GONE
                selectTabFor(url)
            }
            // Only main-frame failures show the offline panel; failed images or scripts are
            // ignored.
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                if (req.isForMainFrame) { binding.swipe.isRefreshing = false; binding.offline.visibility = View.VISIBLE }
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                binding.progress.progress = newProgress
            }
            override fun onGeolocationPermissionsShowPrompt(origin: String, cb: GeolocationPermissions.Callback) {
                // Either location permission is enough; without one, the origin and callback wait
                // in pendingGeo for askLocation.
                if (hasPerm(Manifest.permission.ACCESS_FINE_LOCATION) || hasPerm(Manifest.permission.ACCESS_COARSE_LOCATION))
                    cb.invoke(origin, true, false)
                else { pendingGeo = origin to cb
                    askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
            }
            // Grant the microphone only to our own site.
            override fun onPermissionRequest(req: PermissionRequest) {
                // Any non-audio request from the site, such as camera, is denied as a whole.
                if (!isOwnHost(req.origin.host)) { req.deny(); return }
                if (req.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    if (hasPerm(Manifest.permission.RECORD_AUDIO)) req.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    else { pendingAudio = req; askMic.launch(Manifest.permission.RECORD_AUDIO) }
                } else req.deny()
            }
            override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
                // A chooser still open is answered with null before the new callback replaces it.
                fileCallback?.onReceiveValue(null); fileCallback = cb
                pickFiles.launch("image/*")
                return true
            }
        }
    }

    private fun setupNav() {
        // The current URL is compared by prefix, ignoring the tab's query. With the page at
        // /map?near=0, the map tab does not reload. "/" is a prefix of every path, so home is
        // forced with path == "/".
        binding.nav.setOnItemSelectedListener { item ->
            val path = tabs[item.itemId] ?: return@setOnItemSelectedListener false
            // navigate the website to that page unless it is already there
            if (!(binding.web.url ?: "").removePrefix(BASE).startsWith(path.substringBefore('?')) || path == "/") binding.web.loadUrl("$BASE$path")
            true
        }
        // Reselecting a tab always reloads that tab's full path, query included.
        binding.nav.setOnItemReselectedListener { item -> tabs[item.itemId]?.let { binding.web.loadUrl("$BASE$it") } }
    }
    private fun selectTabFor(url: String) {
        // Only the bare and www forms of the base are stripped, so other subdomains keep full URLs
        // and fall through to home.
        val path = url.removePrefix(BASE).removePrefix("https://www.$HOST")
        val target = when {
            path.startsWith("/map") -> R.id.tab_map
            path.startsWith("/assistant") -> R.id.tab_ai
            path.startsWith("/travel") || path.startsWith("/wallet") -> R.id.tab_trips
            path.startsWith("/me") || path.startsWith("/u/") || path.startsWith("/account") -> R.id.tab_profile
            else -> R.id.tab_home
        }
        // The listener is removed first so that setting selectedItemId does not trigger a page
        // load. setupNav then attaches both listeners again.
        if (binding.nav.selectedItemId != target) { binding.nav.setOnItemSelectedListener(null); binding.nav.selectedItemId = target; setupNav() }
    }
    private fun hasPerm(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    /**
     * The dot is required, so "a.appportal.example" matches and "xappportal.example" does not.
     */
    private fun isOwnHost(host: String?) = host != null && (host == HOST || host.endsWith(".$HOST"))

    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); binding.web.saveState(outState) }
    /**
     * Links that reach a running activity are followed only for same-site hosts; other intents are
     * ignored.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); intent.data?.let { if (isOwnHost(it.host)) binding.web.loadUrl(it.toString()) } }
    override fun onDestroy() { tts?.shutdown(); super.onDestroy() }

    /** exposed to the website as window.IGNative (in-app text-to-speech) */
    inner class NativeBridge {
        /**
         * "fa" selects Persian (Iran), and any other value selects US English. The text is cut to
         * 3900 characters, and QUEUE_FLUSH drops any speech still in progress.
         */
        @JavascriptInterface fun speak(text: String, lang: String): Boolean {
            if (!ttsReady) return false
            tts?.language = if (lang == "fa") Locale("fa", "IR") else Locale.US
            tts?.speak(text.take(3900), TextToSpeech.QUEUE_FLUSH, null, "ig")
            return true
        }
        @JavascriptInterface fun stop() { tts?.stop() }
        @JavascriptInterface fun version(): String = "1.0.0"
    }

    /**
     * BASE has no trailing slash, so "$BASE$path" joins with the leading slash of each tab path.
     */
    companion object { const val BASE = "https://appportal.example"; const val HOST = "appportal.example" }
}
