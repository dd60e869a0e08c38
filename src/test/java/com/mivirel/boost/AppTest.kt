package com.mivirel.boost

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.mivirel.boost.stubs.ShizukuStandIn
import com.mivirel.boost.stubs.StandInServer
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import rikka.shizuku.Shizuku
import java.time.Duration
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity with the stand-ins up, and reads and drives its Compose screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startStandIns() {
        ShadowChoreographer.setPaused(true)
        StandInServer.start()
        StandInServer.sessions.clear()
        StandInServer.codes.clear()
        StandInServer.accounts.values.forEach { it.premiumUntil = null }
        StandInServer.release = null
        StandInServer.sampleLimit = Int.MAX_VALUE
        resetAccountClient()
    }

    /** One account client per process: a new start is a new process for the app. */
    fun resetAccountClient() {
        TayyangAccount::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // Closes the activity and runs what it left, work in flight included: Compose's main-thread
    // dispatcher outlives the test, and a dispatch dropped at reset would stall every later one.
    @After
    fun finishActivity() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        repeat(50) { idle(); Thread.sleep(20) }
        // Shizuku, the panel and the watcher keep their state in statics: a new test is a new device.
        Shizuku.onBinderReceived(null, ShizukuStandIn.Package)
        Shizuku::class.java.getDeclaredField("permissionGranted").apply { isAccessible = true }.setBoolean(null, false)
        RamAutoClean.state.value = RamAutoClean.Status()
        GamePanel.state.value = PanelState.Stopped
    }

    fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    // Runs what is due on the main thread, then lays out the Compose roots as a frame would: lazy
    // lists compose their items only then.
    // Frames come as the clock passes each frame (ShadowChoreographer paused), so animations end.
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        composeRoots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; screen: ${texts()}")
    }

    fun waitForText(text: String) = waitFor("\"$text\"") { texts().any { text in it } }

    private fun composeRoots() = WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots)

    fun nodes(): List<SemanticsNode> = composeRoots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Clicks the first (or last: a dialog's) node showing text that is clickable, or whose ancestor is. */
    fun click(text: String, last: Boolean = false, frame: Boolean = true) {
        val targets = nodes().filter { text in it.texts() }.mapNotNull { node ->
            generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
        }
        val target = (if (last) targets.lastOrNull() else targets.firstOrNull())
            ?: fail("no clickable \"$text\" on ${texts()}") as Nothing
        target.config[SemanticsActions.OnClick].action!!.invoke()
        if (frame) idle()
    }

    /** Clicks the switch in the row that shows text. */
    fun toggle(text: String) {
        val label = nodes().firstOrNull { text in it.texts() } ?: fail("no \"$text\" on ${texts()}") as Nothing
        val switch = generateSequence(label.parent) { it.parent }.firstNotNullOfOrNull { row ->
            all(row).firstOrNull { SemanticsProperties.ToggleableState in it.config && SemanticsActions.OnClick in it.config }
        } ?: fail("no switch beside \"$text\"") as Nothing
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Touches the centre of the activity's node described as description, as a finger would. */
    fun tap(description: String) {
        val node = nodes().firstOrNull { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            ?: fail("nothing described \"$description\"") as Nothing
        val centre = node.boundsInWindow.center
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, centre.x, centre.y, 0))
        }
        idle()
    }

    /** Types into the text field labelled label. */
    fun type(label: String, value: String) {
        val field = nodes().firstOrNull { node ->
            SemanticsActions.SetText in node.config && all(node).any { label in it.texts() }
        } ?: fail("no field \"$label\" on ${texts()}") as Nothing
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Makes the account paid on the stand-in server: test code alone does this. */
    fun pay(email: String = "player@service.example") {
        StandInServer.accounts.getValue(email).premiumUntil = System.currentTimeMillis() + 86_400_000
    }

    /** Installs a launcher app, a game unless told otherwise. */
    fun install(packageName: String, label: String, game: Boolean = true, uid: Int = 10_100) {
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            this.uid = uid
            nonLocalizedLabel = label
            category = if (game) ApplicationInfo.CATEGORY_GAME else ApplicationInfo.CATEGORY_UNDEFINED
        }
        val manager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        manager.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = application })
        manager.setApplicationIcon(packageName, ColorDrawable(Color.rgb(uid % 256, 120, 200)))
        val activity = ComponentName(packageName, "$packageName.Main")
        manager.addActivityIfNotPresent(activity)
        manager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Opens a game's settings from the Games tab, as a tap on its row does. */
    fun openGame(label: String) {
        click("Games")
        waitForText(label)
        click(label)
        waitForText("Filters")
    }

    fun signIn(email: String = "player@service.example", password: String = "boost-1234") {
        start()
        type("Email", email)
        type("Password", password)
        click("Sign in")
        waitForText("6-digit code to")
        type("6-digit code", StandInServer.codes.getValue(email).value)
        click("Verify code")
        waitForText("Phone care")
    }
}
