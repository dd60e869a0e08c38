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
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.mivirel.boost.ui.MivirelTheme
import com.mivirel.boost.ui.boostColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import rikka.shizuku.Shizuku

class MainActivity : ComponentActivity() {
    private var shizukuVersion by mutableIntStateOf(0)
    private var resumeCount by mutableIntStateOf(0)
    private var googleReturn by mutableStateOf<Uri?>(null)
    /**
     * Each Shizuku event only bumps this counter, which AccountGate receives, so the composable
     * re-reads Shizuku state.
     */
    private val binderReceived = Shizuku.OnBinderReceivedListener { shizukuVersion++ }
    private val binderDead = Shizuku.OnBinderDeadListener { shizukuVersion++ }
    private val permissionResult = Shizuku.OnRequestPermissionResultListener { _, _ ->
        shizukuVersion++
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Appearance.localized(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sticky variant also fires at once if the binder has already arrived.
        Shizuku.addBinderReceivedListenerSticky(binderReceived)
        Shizuku.addBinderDeadListener(binderDead)
        Shizuku.addRequestPermissionResultListener(permissionResult)
        receiveGoogleReturn(intent)
        setContent {
            val appearanceVersion by Appearance.changes.collectAsState()
            val configuration = LocalConfiguration.current
            val dark = remember(appearanceVersion, configuration) {
                Appearance.isDark(this, configuration)
            }
            // Runs after each composition so the system bars follow the current dark setting.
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
                    // Clears the return once AccountGate has handled it, so it is processed only
                    // once.
                    googleReturn = null
                }
                AndroidUpdateNotice()
            }
        }
    }

    @Composable
    private fun AndroidUpdateNotice() {
        val latest = remember { mutableStateOf<AndroidRelease?>(null) }
        // Holds one skipped versionCode and survives recreation. A release with a different
        // versionCode shows the dialog again.
        val ignored = rememberSaveable { mutableIntStateOf(0) }
        LaunchedEffect(Unit) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (isActive) {
                    val release = AndroidUpdates.latest()
                    if (release != null) {
                        // A failed fetch (null) keeps the last result. A successful one with
                        // versionCode 15 or lower clears the notice.
                        latest.value = release.takeIf { it.versionCode > 15 }
                    }
                    // A failed fetch is retried after 60 s; otherwise the check repeats every 30
                    // min. The loop runs only while the activity is resumed and restarts on each
                    // resume.
                    delay(if (release == null) 60 * 1_000L else 30 * 60 * 1_000L)
                }
            }
        }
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
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://vendor.example/#downloads"),
                                    ),
                                )
                                // Marked as skipped only after the browser opens. If no activity
                                // can handle the link, the dialog stays up.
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

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets later reads of the activity's intent see this one instead of the launch intent.
        setIntent(intent)
        receiveGoogleReturn(intent)
    }

    private fun receiveGoogleReturn(source: Intent) {
        // Anything other than a VIEW intent carrying a recognised return clears a pending return.
        googleReturn = source.data?.takeIf {
            source.action == Intent.ACTION_VIEW && TayyangAccount.isGoogleReturn(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Bumped on every resume so state changed in other apps, such as a granted permission, is
        // picked up.
        shizukuVersion++
        resumeCount++
    }

    override fun onDestroy() {
        Shizuku.removeBinderReceivedListener(binderReceived)
        Shizuku.removeBinderDeadListener(binderDead)
        Shizuku.removeRequestPermissionResultListener(permissionResult)
        super.onDestroy()
    }
}
