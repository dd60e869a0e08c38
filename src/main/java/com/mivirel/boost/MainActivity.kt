/*
 * Hosts the app's Compose UI. It first gates on the account's state, then shows a five-tab app
 * whose game detail and network views can cover the current tab. Shizuku binder and permission
 * events, and every resume, bump counters held as Compose state. These counters flow down through
 * AccountGate and App so screens recompose and re-read status after such events. A Google sign-in
 * return arrives as a VIEW intent at creation or through onNewIntent, is held until the login flow
 * consumes it, then is cleared. A separate dialog polls for a newer release while the activity is
 * resumed.
 */
package com.mivirel.boost

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.mivirel.boost.ui.AccountCard
import com.mivirel.boost.ui.DeviceCareScreen
import com.mivirel.boost.ui.GameDetailScreen
import com.mivirel.boost.ui.GamePanelScreen
import com.mivirel.boost.ui.GamesScreen
import com.mivirel.boost.ui.LoginScreen
import com.mivirel.boost.ui.MivirelTheme
import com.mivirel.boost.ui.MonitorScreen
import com.mivirel.boost.ui.NetworkScreen
import com.mivirel.boost.ui.SetupScreen
import com.mivirel.boost.ui.boostColors
import com.mivirel.boost.ui.palette
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import rikka.shizuku.Shizuku

class MainActivity : ComponentActivity() {
    /**
     * Its value has no meaning beyond changing. Each increment recomposes the readers so they
     * re-query Shizuku state. The three listeners below and onResume all bump it.
     */
    private var shizukuVersion by mutableIntStateOf(0)
    /**
     * Increases on every onResume. AccountGate keys an account refresh on it, and several screens
     * receive it to reload on return to the app.
     */
    private var resumeCount by mutableIntStateOf(0)
    /**
     * Pending Google sign-in return URI, or null. It is set by receiveGoogleReturn and cleared
     * through AccountGate's callback once handled.
     */
    private var googleReturn by mutableStateOf<Uri?>(null)
    /**
     * The listeners are kept in fields so the same instances can be removed in onDestroy.
     */
    private val binderReceived = Shizuku.OnBinderReceivedListener { shizukuVersion++ }
    private val binderDead = Shizuku.OnBinderDeadListener { shizukuVersion++ }
    private val permissionResult = Shizuku.OnRequestPermissionResultListener { _, _ ->
        shizukuVersion++
    }

    /**
     * Hands the framework the context returned by Appearance.localized, so resources resolved
     * through this activity come from that wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Appearance.localized(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sticky variant also calls the listener at once if the binder had already arrived
        // before registration, so a binder received earlier still bumps the counter.
        Shizuku.addBinderReceivedListenerSticky(binderReceived)
        Shizuku.addBinderDeadListener(binderDead)
        Shizuku.addRequestPermissionResultListener(permissionResult)
        // Handles the intent that launched the activity; later intents go through onNewIntent.
        receiveGoogleReturn(intent)
        setContent {
            val appearanceVersion by Appearance.changes.collectAsState()
            val configuration = LocalConfiguration.current
            // Recomputed only when the Appearance change counter or the configuration changes,
            // such as a system night-mode switch.
            val dark = remember(appearanceVersion, configuration) {
                Appearance.isDark(this, configuration)
            }
            // SideEffect runs after every successful composition, so the bar styles follow each
            // change of dark. The status bar stays transparent, and the navigation bar takes the
            // theme's surface colour so it blends with the bottom bar.
            SideEffect {
                val background = boostColors(dark).surface.toArgb()
                enableEdgeToEdge(
                    statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.BLACK),
                    navigationBarStyle = if (dark) SystemBarStyle.dark(background)
                    else SystemBarStyle.light(background, Color.BLACK)
                )
            }
            MivirelTheme(darkTheme = dark) {
                AccountGate(shizukuVersion, resumeCount, googleReturn) {
                    // Clears the return once AccountGate has handled it, and drops it from the
                    // intent that a recreated activity reads again, so it is processed only once.
                    googleReturn = null
                    intent.data = null
                }
                // Composed beside the gate, so the update dialog can appear over the login screen
                // as well as over the app.
                AndroidUpdateNotice()
            }
        }
    }

    @Composable
    private fun AndroidUpdateNotice() {
        // Holds the newest fetched release above this build. It survives recomposition but not
        // recreation, while ignored is saveable and survives rotation.
        val latest = remember { mutableStateOf<AndroidRelease?>(null) }
        val ignored = rememberSaveable { mutableIntStateOf(0) }
        LaunchedEffect(Unit) {
            // The loop runs only while the activity is RESUMED. It is cancelled on pause and
            // restarted on the next resume, so each resume triggers a fresh fetch.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (isActive) {
                    val release = AndroidUpdates.latest()
                    if (release != null) {
                        // A failed fetch (null) keeps the last result. A successful one with
                        // this build's versionCode or lower clears the notice.
                        latest.value = release.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
                    }
                    // Retries after 60,000 ms when the fetch failed, otherwise waits 1,800,000 ms
                    // (30 minutes).
                    delay(if (release == null) 60 * 1_000L else 30 * 60 * 1_000L)
                }
            }
        }
        // The dialog hides a release whose versionCode the user dismissed. For example, with
        // latest 42 and ignored 42 nothing shows; a later fetch of 43 shows it again. The initial
        // 0 hides nothing.
        val release = latest.value?.takeIf { it.versionCode != ignored.intValue }
        release?.let {
            AlertDialog(
                onDismissRequest = { ignored.intValue = it.versionCode },
                title = { Text(text = stringResource(R.string.update_title)) },
                text = {
                    Text(text = stringResource(R.string.update_message, it.versionName))
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            try {
                                // The release is marked as ignored only after the browser launch
                                // succeeds. If no activity can handle the link, a toast is shown
                                // and the dialog stays open.
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://vendor.example/#downloads"),
                                    ),
                                )
                                ignored.intValue = it.versionCode
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(
                                    this@MainActivity,
                                    R.string.update_browser_unavailable,
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        },
                    ) { Text(text = stringResource(R.string.update_now)) }
                },
                dismissButton = {
                    TextButton(
                        onClick = { ignored.intValue = it.versionCode },
                    ) { Text(text = stringResource(R.string.not_now)) }
                },
            )
        }
    }

    /**
     * setIntent replaces the stored intent, so the later intent.data = null in onCreate's callback
     * clears this newer intent rather than the launch one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        receiveGoogleReturn(intent)
    }

    /**
     * Keeps the data only for a VIEW action that TayyangAccount.isGoogleReturn accepts. Any other
     * intent sets googleReturn to null, replacing a return that was still pending.
     */
    private fun receiveGoogleReturn(source: Intent) {
        googleReturn = source.data?.takeIf {
            source.action == Intent.ACTION_VIEW && TayyangAccount.isGoogleReturn(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Both counters rise together, so resume-driven refreshes and Shizuku re-checks happen on
        // every return to the foreground.
        shizukuVersion++
        resumeCount++
    }

    /**
     * Unregisters the same listener instances that onCreate added, before the activity is torn
     * down.
     */
    override fun onDestroy() {
        Shizuku.removeBinderReceivedListener(binderReceived)
        Shizuku.removeBinderDeadListener(binderDead)
        Shizuku.removeRequestPermissionResultListener(permissionResult)
        super.onDestroy()
    }
}

/**
 * Chooses what fills the window from the account's state flows. While a restore runs it shows a
 * progress bar. Without a valid access it shows LoginScreen, which receives the pending Google
 * return. Otherwise it shows App. It also owns the selected tab and the sign-out confirmation, so
 * signing out can reset the tab.
 */
@Composable
internal fun AccountGate(
    shizukuVersion: Int,
    resumeCount: Int,
    googleReturn: Uri?,
    clearGoogleReturn: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    // The account is looked up from the application context and remembered per context, so
    // recompositions reuse one instance.
    val account = remember(context) { TayyangAccount.get(context) }
    val scope = rememberCoroutineScope()
    val access by account.access.collectAsState()
    val restoring by account.restoring.collectAsState()
    val refreshing by account.refreshing.collectAsState()
    var confirmLogout by remember { mutableStateOf(false) }
    var tab by rememberSaveable { mutableStateOf(Tab.Device) }

    // Re-check the account on every resume, unless a restore is still running.
    LaunchedEffect(resumeCount) {
        // Runs on first composition and again whenever resumeCount changes. restoring is read when
        // the effect starts, so a resume during a restore skips that refresh.
        if (!restoring) account.refresh()
    }

    // Access that is missing or fails valid() counts as signed out and routes to LoginScreen.
    val active = access?.takeIf { it.valid() }

    // Keyed on the email, so when the account signs out or access lapses, a pending sign-out
    // confirmation is closed instead of lingering over the login screen.
    LaunchedEffect(active?.email) {
        if (active == null) confirmLogout = false
    }

    Scaffold(containerColor = palette.background) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
            // Branch order matters: a running restore shows progress even when stale access
            // exists, and login shows only once restoring is false.
            when {
                restoring -> Column(modifier = Modifier.padding(24.dp)) {
                    Text(
                        stringResource(R.string.account_restoring),
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                active == null -> LoginScreen(account, googleReturn, clearGoogleReturn)
                else -> {
                    // premium is evaluated from the current access on each composition and passed
                    // both to the screens and to the account card.
                    val premium = active.premium()
                    App(
                        tab = tab,
                        selectTab = { tab = it },
                        shizukuVersion = shizukuVersion,
                        resumeCount = resumeCount,
                        premium = premium,
                        accountCard = {
                            AccountCard(
                                active.email,
                                premium,
                                refreshing,
                                { scope.launch { account.refresh() } },
                                { confirmLogout = true },
                            )
                        },
                    )
                }
            }
        }
    }

    // Confirming sign-out closes the dialog, resets the tab to Device so the next session starts
    // there, and drops any pending Google return. It stops GameFocus, GamePanel and RamAutoClean
    // before the sign-out coroutine is launched.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    tab = Tab.Device
                    clearGoogleReturn()
                    // Stop everything that runs on behalf of the signed-in account.
                    GameFocus.setEnabled(context, false)
                    GamePanel.stop(context)
                    RamAutoClean.stop(context)
                    scope.launch { account.signOut() }
                }, content = ComposableSingletonsMainActivityKt.signOutLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }, content = ComposableSingletonsMainActivityKt.cancelLabel)
            },
            title = ComposableSingletonsMainActivityKt.signOutConfirmTitle,
        )
    }
}

/**
 * Draws the tabbed app with a bottom bar. A game key in selectedGame or the showNetwork flag
 * covers the tab content and hides the bar until back or the screen's onBack clears them. Tab
 * state is owned by the caller and changed only through selectTab.
 */
@Composable
private fun App(
    tab: Tab,
    selectTab: (Tab) -> Unit,
    shizukuVersion: Int,
    resumeCount: Int,
    premium: Boolean,
    accountCard: @Composable () -> Unit,
) {
    // Game detail and network views cover the current tab; back closes them.
    var selectedGame by rememberSaveable { mutableStateOf<String?>(null) }
    // Both overlay flags are saveable, so an open detail or network view survives rotation.
    var showNetwork by rememberSaveable { mutableStateOf(false) }
    val detail = selectedGame

    // Enabled only while an overlay is shown. Otherwise back falls through to the default activity
    // handling. It clears both flags at once.
    BackHandler(detail != null || showNetwork) {
        selectedGame = null
        showNetwork = false
    }

    Scaffold(
        containerColor = palette.background,
        bottomBar = {
            if (detail == null && !showNetwork) {
                // The bar is hidden while either overlay covers the tab content.
                NavigationBar(containerColor = palette.surface) {
                    // Items follow the declaration order of Tab.entries, and the when below must
                    // give each entry an icon.
                    Tab.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = tab == entry,
                            onClick = { selectTab(entry) },
                            icon = {
                                Icon(
                                    imageVector = when (entry) {
                                        Tab.Device -> Icons.Rounded.PhoneAndroid
                                        Tab.Games -> Icons.Rounded.SportsEsports
                                        Tab.Panel -> Icons.Rounded.Tune
                                        Tab.Monitor -> Icons.Rounded.Speed
                                        Tab.Setup -> Icons.Rounded.Settings
                                    },
                                    contentDescription = null,
                                )
                            },
                            label = {
                                Text(
                                    stringResource(entry.label),
                                    maxLines = 1,
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                                selectedTextColor = palette.accent,
                                indicatorColor = palette.accent,
                                unselectedIconColor = palette.muted,
                                unselectedTextColor = palette.muted,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Precedence is game detail, then network, then the selected tab. If both overlays
            // were set, detail wins. Setup is the only tab that reaches the else branch, and it is
            // the one screen given the account card.
            when {
                detail != null -> GameDetailScreen(
                    key = detail,
                    shizukuVersion = shizukuVersion,
                    premium = premium,
                    onBack = { selectedGame = null },
                )
                // Leaving through onPanel closes the overlay and switches to the Panel tab in one
                // step, so the bar reappears on Panel.
                showNetwork -> NetworkScreen(
                    premium = premium,
                    onBack = { showNetwork = false },
                    onPanel = {
                        showNetwork = false
                        selectTab(Tab.Panel)
                    },
                )
                // Device care can open the network overlay or jump to the Setup tab; it gets
                // resumeCount so it can reload on resume.
                tab == Tab.Device -> DeviceCareScreen(
                    resumeCount = resumeCount,
                    shizukuVersion = shizukuVersion,
                    premium = premium,
                    onSetup = { selectTab(Tab.Setup) },
                    onNetwork = { showNetwork = true },
                )
                tab == Tab.Panel -> GamePanelScreen(resumeCount = resumeCount, premium = premium)
                // Opening a game stores its key, which makes the detail branch above take over
                // until it is cleared.
                tab == Tab.Games -> GamesScreen(
                    shizukuVersion = shizukuVersion,
                    onOpen = { selectedGame = it },
                    onSetup = { selectTab(Tab.Setup) },
                )
                tab == Tab.Monitor -> MonitorScreen()
                else -> SetupScreen(shizukuVersion = shizukuVersion, accountCard = accountCard)
            }
        }
    }
}
