package com.galravio.dewey

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.galravio.dewey.ui.RootView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/** The one activity: hosts the Compose root and the engine's hidden WebView, and takes dewey:// links. */
class MainActivity : ComponentActivity() {
    private lateinit var model: AppModel
    /**
     * Set by chooseFiles and answered once, either by the chooser result or by a newer request,
     * then cleared.
     */
    private var files: ValueCallback<Array<Uri>>? = null
    /**
     * Completed once by the asker result or by a newer request, then cleared.
     */
    private var permission: CompletableDeferred<Boolean>? = null

    /**
     * Both launchers are registered as field initialisers, so they exist before onCreate, as the
     * Activity Result API requires registration before the activity is started.
     */
    private val chooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        files?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        files = null
    }
    /**
     * RequestPermission delivers true when the permission is granted and false otherwise.
     */
    private val asker = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        permission?.complete(it); permission = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published for the companion helpers; onDestroy clears it only if no newer activity has
        // taken its place.
        current = this
        model = AppModel.get(this)
        setContent { RootView(model) }
        // The engine's view joins this window's decor view here and leaves it in onDestroy, so it
        // lives only as long as this activity's window.
        model.engine.attach(window.decorView as ViewGroup)
        // The launching intent is handled here; later ones arrive through onNewIntent.
        take(intent)
        lifecycleScope.launch { model.boot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest link, not the one that first launched
        // the activity.
        setIntent(intent)
        take(intent)
    }

    override fun onDestroy() {
        model.engine.detach(window.decorView as ViewGroup)
        // Identity check: a newer activity may already have replaced current, and it must not be
        // cleared.
        if (current === this) current = null
        super.onDestroy()
    }

    /** A dewey:// link (reminders, widgets) becomes the model's deep link, which the root screen follows. */
    private fun take(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) intent.data?.takeIf { it.scheme == "dewey" }
            ?.let { model.deepLink = it.toString() }
    }

    companion object {
        private var current: MainActivity? = null

        /** The web file chooser, answered through an activity result; false when no activity can show it. */
        fun chooseFiles(cb: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
            val a = current ?: return false
            // A callback still waiting from an earlier request is answered with null, so no
            // callback is left unanswered.
            a.files?.onReceiveValue(null)
            a.files = cb
            // If launching throws, for example when no app can handle the intent, the callback is
            // dropped and false goes back to the caller.
            return runCatching { a.chooser.launch(params.createIntent()) }
                .onFailure { a.files = null }.isSuccess
        }

        /** Asks for the notifications permission; false when refused or no activity is showing. */
        suspend fun requestNotifications(): Boolean {
            val a = current ?: return false
            val d = CompletableDeferred<Boolean>()
            // An earlier request still waiting gets false before this one replaces it.
            a.permission?.complete(false)
            a.permission = d
            a.asker.launch(Manifest.permission.POST_NOTIFICATIONS)
            // Suspends until the asker result or a later request completes d.
            return d.await()
        }
    }
}
