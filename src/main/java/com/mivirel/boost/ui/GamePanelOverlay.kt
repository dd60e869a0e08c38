/*
 * Puts two edge handles for one foreground package into system overlay windows. A tap or an inward
 * swipe on either handle opens a floating panel with a focus-mode switch, a free-RAM reading, a
 * RAM clean action, the music volume, a Wi-Fi shortcut and launch shortcuts to the other selected
 * apps. showFor starts the cycle. It rebuilds the themed context and colors, then adds both
 * handles. closePanel and reset remove windows and stop the focus job. The panel, handles and
 * coroutines all share activePackage, context, colors, message and cleanButton, and the handles
 * stay hidden only while a panel is attached.
 */
package com.mivirel.boost.ui

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.text.format.Formatter
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.compose.ui.graphics.toArgb

import com.mivirel.boost.Appearance
import com.mivirel.boost.GameFocus
import com.mivirel.boost.GamePanel
import com.mivirel.boost.Games
import com.mivirel.boost.R
import com.mivirel.boost.RamCleaner
import com.mivirel.boost.Shell
import com.mivirel.boost.ShizukuState
import com.mivirel.boost.TayyangAccount

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

// Edge handles and a floating panel shown over the foreground app.
class GamePanelOverlay(
    private val owner: Context,
    private val scope: CoroutineScope,
) {
    private val wm = owner.getSystemService(WindowManager::class.java)
    private val audio = owner.getSystemService(AudioManager::class.java)
    /**
     * Replaced in showFor by a localized, Material-themed wrapper of owner, and every view built
     * here uses it.
     */
    private var context: Context = owner
    /**
     * Recomputed on each successful showFor with a new package, so the handles and panel follow
     * the current dark or light setting.
     */
    private var colors: BoostColors = boostColors(Appearance.isDark(owner))
    /**
     * Holds only handles that were actually added to the window manager, because addHandle appends
     * after addView succeeds.
     */
    private val handles = mutableListOf<View>()

    /**
     * Null means nothing is shown. openPanel reads it to know which app the panel belongs to.
     */
    private var activePackage: String? = null
    /**
     * These fields point at the open panel's views. closePanel nulls them, so later coroutine
     * writes through them do nothing.
     */
    private var panel: View? = null
    private var message: TextView? = null
    private var cleanButton: Button? = null
    private var cleaning: Job? = null
    private var focusStatus: Job? = null

    /**
     * Each getter converts on every read, so it always reflects the latest colors value.
     */
    private val surface: Int get() = colors.surface.toArgb()
    private val raised: Int get() = colors.raised.toArgb()
    private val border: Int get() = colors.border.toArgb()
    private val accent: Int get() = colors.accent.toArgb()
    private val ink: Int get() = colors.ink.toArgb()
    private val muted: Int get() = colors.muted.toArgb()

    /**
     * Returns true when the package is unchanged, when it is null (everything is cleared), or when
     * both handles were added. It returns false only if adding a handle threw. The same package
     * returns early, so a theme change is picked up only after reset or a different package.
     */
    fun showFor(packageName: String?): Boolean {
        if (packageName == activePackage) return true
        reset()
        if (packageName == null) return true

        val dark = Appearance.isDark(owner)
        colors = boostColors(dark)
        context = ContextThemeWrapper(
            Appearance.localized(owner),
            if (dark) {
                android.R.style.Theme_Material_NoActionBar
            } else {
                android.R.style.Theme_Material_Light_NoActionBar
            },
        )
        activePackage = packageName
        // Window manager failures when adding, such as WindowManager.BadTokenException, are
        // RuntimeExceptions and are caught here.
        return try {
            addHandle(left = true)
            addHandle(left = false)
            true
        } catch (_: RuntimeException) {
            // Leave no partial UI behind.
            reset()
            false
        }
    }

    /**
     * Closes the panel before removing the handles. Clearing activePackage means the next showFor
     * with the same package rebuilds everything.
     */
    fun reset() {
        closePanel()
        handles.forEach(::remove)
        handles.clear()
        activePackage = null
    }

    /**
     * Can run with no panel open, because every step tolerates null. It also makes the handles
     * visible again after openPanel hid them. The cleaning job is not cancelled here.
     */
    private fun closePanel() {
        panel?.let(::remove)
        panel = null
        focusStatus?.cancel()
        focusStatus = null
        cleanButton = null
        message = null
        handles.forEach { it.visibility = View.VISIBLE }
    }

    /**
     * A view with no parent is not attached to any window, so it is skipped. The catch covers a
     * view the window manager no longer tracks.
     */
    private fun remove(view: View) {
        if (view.parent == null) return
        try {
            wm.removeViewImmediate(view)
        } catch (_: IllegalArgumentException) {
            // Already absent.
        }
    }

    /**
     * Each handle is 25×70 dp, inset 9 dp from its screen edge, and vertically centered through
     * params.
     */
    private fun addHandle(left: Boolean) {
        val side = if (left) Gravity.LEFT else Gravity.RIGHT
        val view = TextView(context).apply {
            text = if (left) "›" else "‹"
            textSize = 25f
            gravity = Gravity.CENTER
            setTextColor(accent)
            background = shape(surface, radius = 13, stroke = border)
            contentDescription = context.getString(
                if (left) R.string.panel_left_handle else R.string.panel_right_handle,
            )
        }

        // Each handle's closure keeps its own touch-down point.
        var downX = 0f
        var downY = 0f
        view.setOnClickListener { openPanel(left) }
        // The listener consumes DOWN, MOVE, CANCEL and UP, so the click listener fires only
        // through performClick below.
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // The sign makes movement toward the screen center positive for either side.
                    // At density 2, dp(14) is 28 px and dp(8) is 16 px. A left-handle drag from
                    // rawX 10 to 50 with 10 px vertical movement gives horizontal 40 ≥ 28 and 40 >
                    // 10, so the panel opens. An outward drag of −40 matches neither test.
                    val horizontal = (event.rawX - downX) * if (left) 1 else -1
                    val vertical = abs(event.rawY - downY)
                    // An inward drag or a tiny tap opens the panel.
                    if ((horizontal >= dp(14) && horizontal > vertical) ||
                        (abs(horizontal) < dp(8) && vertical < dp(8))
                    ) {
                        v.performClick()
                    }
                    true
                }
                // Returning true keeps the gesture stream coming. Other actions are left
                // unhandled.
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }

        wm.addView(
            view,
            params(dp(25), dp(70), side, if (left) "left" else "right")
                .apply { x = dp(9) },
        )
        handles.add(view)
    }

    /**
     * Does nothing without an active package or a signed-in account. Otherwise it replaces any
     * open panel with a freshly built one.
     */
    private fun openPanel(left: Boolean) {
        val packageName = activePackage ?: return
        val account = TayyangAccount.get(context)
        // Only signed-in users get the panel.
        if (!account.signedIn()) return
        closePanel()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(14))
        }

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val titles = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        titles.addView(label(context.getString(R.string.game_panel), 19, ink, bold = true))
        // Falls back to the raw package name when the app can't be found.
        val appName = try {
            context.packageManager
                .getApplicationLabel(
                    context.packageManager.getApplicationInfo(packageName, 0),
                )
                .toString()
        } catch (_: PackageManager.NameNotFoundException) {
            packageName
        }
        titles.addView(
            label(appName, 13, muted).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
        )
        header.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(
            action("×", raised) { closePanel() }.apply {
                textSize = 22f
                contentDescription = context.getString(R.string.panel_close)
            },
            LinearLayout.LayoutParams(dp(46), dp(46)),
        )
        root.addView(header)

        // Its current value sets the initial switch state, and the same source is collected later
        // to keep the switch updated.
        val focusSetting = GameFocus.setting(context)
        val focus = Switch(context).apply {
            text = context.getString(R.string.focus_mode)
            textSize = 15f
            setTextColor(ink)
            minHeight = dp(44)
            // Without premium the switch is disabled and shown off, even if the stored setting is
            // on.
            isEnabled = GameFocus.supported && account.hasPremium()
            isChecked = focusSetting.value && account.hasPremium()
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(accent, muted),
            )
            // A Switch toggles itself before its click listener runs, so isChecked is already the
            // new state here.
            setOnClickListener {
                GameFocus.setEnabled(context, isChecked)
            }
        }
        val focusDetail = label(focusMessage(account, focus), 13, muted)
        root.addView(focus, topMargin(5))
        root.addView(focusDetail)

        // Free memory is read once when the panel opens and is not refreshed.
        val memory = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java).getMemoryInfo(memory)
        message = label(
            context.getString(
                R.string.panel_ram_available,
                Formatter.formatFileSize(context, memory.availMem),
            ),
            13,
            muted,
        )
        root.addView(message, topMargin(9))

        cleanButton = action(context.getString(R.string.panel_clean_ram), accent, surface) {
            reclaimRam()
        }.also { it.isEnabled = cleaning?.isActive != true }
        root.addView(cleanButton, topMargin(10, height = dp(48)))

        root.addView(label(context.getString(R.string.panel_volume), 14, ink, bold = true), topMargin(13))
        // Use the platform's own range for the music stream.
        val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val minimum = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            audio.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            0
        }
        val volume = SeekBar(context).apply {
            min = minimum
            max = maximum
            progress = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Disabled when the device fixes volume or the range is empty.
            isEnabled = !audio.isVolumeFixed && maximum > minimum
            contentDescription = context.getString(R.string.panel_volume)
            setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Programmatic progress changes are ignored. Flags of 0 change the volume
                        // without showing the system volume UI.
                        if (!fromUser) return
                        try {
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                        } catch (_: SecurityException) {
                            // Report a refused volume change instead of failing.
                            message?.setText(R.string.panel_action_unavailable)
                        }
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
                },
            )
        }
        root.addView(volume, topMargin(3, dp(38)))

        root.addView(
            action(context.getString(R.string.panel_wifi), raised) {
                // On API 29 and later it tries the Internet connectivity panel first, then Wi-Fi
                // settings. any stops at the first one that starts, and the panel closes only if
                // one did.
                val opened = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    listOf(
                        Settings.Panel.ACTION_INTERNET_CONNECTIVITY,
                        Settings.ACTION_WIFI_SETTINGS,
                    )
                } else {
                    listOf(Settings.ACTION_WIFI_SETTINGS)
                }.any(::openSettings)
                if (opened) closePanel() else message?.setText(R.string.panel_action_unavailable)
            },
            topMargin(8, dp(46)),
        )

        // Shortcuts to the other selected apps, sorted by label.
        val shortcuts = GamePanel.selected(context)
            .filter { it != packageName }
            .mapNotNull { entry ->
                val manager = context.packageManager
                try {
                    val info = manager.getApplicationInfo(entry, 0)
                    Triple(entry, manager.getApplicationLabel(info).toString(), manager.getApplicationIcon(info))
                } catch (_: PackageManager.NameNotFoundException) {
                    null // Not installed.
                }
            }
            .sortedBy { it.second.lowercase() }
        if (shortcuts.isNotEmpty()) {
            root.addView(label(context.getString(R.string.panel_shortcuts), 14, ink, bold = true), topMargin(13))
            shortcuts.forEach { (entry, title, icon) ->
                root.addView(
                    LinearLayout(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        background = shape(raised, radius = 12)
                        setPadding(dp(12), 0, dp(12), 0)
                        contentDescription = title
                        setOnClickListener {
                            if (Games.launch(context, entry)) closePanel()
                            else message?.setText(R.string.panel_action_unavailable)
                        }
                        addView(ImageView(context).apply { setImageDrawable(icon) }, LinearLayout.LayoutParams(dp(28), dp(28)))
                        addView(
                            label(title, 14, ink).apply {
                                setPadding(dp(10), 0, 0, 0)
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            },
                        )
                    },
                    topMargin(6, dp(43)),
                )
            }
        }

        // Scroll when the screen is shorter than the panel.
        val width = minOf(dp(340), context.resources.displayMetrics.widthPixels - dp(28))
            .coerceAtLeast(dp(180))
        val scroll = object : ScrollView(context) {
            // AT_MOST caps the height at the screen height minus 72 dp (at least 180 dp), while
            // shorter content still wraps.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val screenLimit = (context.resources.displayMetrics.heightPixels - dp(72))
                    .coerceAtLeast(dp(180))
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(screenLimit, MeasureSpec.AT_MOST),
                )
            }
        }.apply {
            background = shape(surface, radius = 22, stroke = border)
            // Clips children to the rounded background outline.
            clipToOutline = true
            addView(root)
        }
        // Opens on the same side as the tapped handle, 12 dp from that edge.
        val added = params(width, ViewGroup.LayoutParams.WRAP_CONTENT, if (left) Gravity.LEFT else Gravity.RIGHT, "panel")
            .apply { x = dp(12) }
        // panel is assigned, and the focus job started, only after addView succeeds. If it fails,
        // closePanel restores the handles and clears the half-built references.
        try {
            wm.addView(scroll, added)
            panel = scroll
            focusStatus = scope.launch {
                // Keep the focus toggle in step with the setting, progress and plan.
                combine(focusSetting, GameFocus.progress, account.access) { enabled, _, access ->
                    enabled to (access?.premium() == true)
                }.collect { (enabled, premium) ->
                    focus.isEnabled = GameFocus.supported && premium
                    focus.isChecked = enabled && premium
                    focusDetail.text = focusMessage(account, focus)
                }
            }
            handles.forEach { it.visibility = View.INVISIBLE }
        } catch (_: RuntimeException) {
            closePanel()
        }
    }

    /**
     * Checks run in order: no support, then no premium, then switch off. Only an enabled, premium,
     * checked switch shows the progress description.
     */
    private fun focusMessage(account: TayyangAccount, focus: Switch): String = when {
        !GameFocus.supported -> context.getString(R.string.focus_unsupported)
        !account.hasPremium() -> context.getString(R.string.plan_required)
        !focus.isChecked -> context.getString(R.string.focus_short_detail)
        else -> GameFocus.progress.value.describe(context)
    }

    /**
     * A second call while a job is active is ignored. Without Shizuku Ready, only a hint is shown
     * and no job starts.
     */
    private fun reclaimRam() {
        if (cleaning?.isActive == true) return
        if (Shell.state(context) != ShizukuState.Ready) {
            message?.setText(R.string.panel_clean_needs_shizuku)
            return
        }
        cleanButton?.isEnabled = false
        message?.setText(R.string.ram_cleaning)
        // The job reads message and cleanButton when it finishes. If the panel was closed, those
        // writes do nothing. If a new panel was opened meanwhile, its label gets the result.
        cleaning = scope.launch {
            try {
                val freed = RamCleaner.reclaim(context)
                // Null means the clean failed. Otherwise freed is a size that Formatter renders,
                // for example as "12 MB".
                message?.text = when {
                    freed == null -> context.getString(R.string.ram_clean_failed)
                    // A zero or negative delta is no measured gain.
                    freed <= 0 -> context.getString(R.string.ram_no_measured_gain)
                    else -> context.getString(
                        R.string.ram_measured_gain,
                        Formatter.formatFileSize(context, freed),
                    )
                }
            } finally {
                // In finally, so the button comes back even if reclaim throws or the job is
                // cancelled.
                cleanButton?.isEnabled = true
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
     * Missing or refused targets return false.
     */
    private fun openSettings(action: String): Boolean = try {
        context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    /**
     * FLAG_NOT_FOCUSABLE keeps key input with the app underneath. FLAG_NOT_TOUCH_MODAL passes
     * touches outside the window to the windows behind it.
     */
    private fun params(
        width: Int,
        height: Int,
        gravity: Int,
        title: String,
    ) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT,
    ).apply {
        // The vertical center is always added, so callers pass only the horizontal side.
        this.gravity = gravity or Gravity.CENTER_VERTICAL
        this.title = "MivirelBoost $title"
    }

    private fun label(value: String, sp: Int, color: Int, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = sp.toFloat()
            setTextColor(color)
            // Keeps the current typeface family and only adds bold.
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    /**
     * Text color defaults to ink. The click lambda runs from the button's click listener.
     */
    private fun action(title: String, fill: Int, text: Int = ink, click: () -> Unit) =
        Button(context).apply {
            this.text = title
            isAllCaps = false
            background = shape(fill, radius = 12)
            setTextColor(text)
            setOnClickListener { click() }
        }

    private fun shape(
        fill: Int,
        radius: Int,
        stroke: Int? = null,
    ) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        // The border is 1 dp wide and drawn only when a stroke color is given.
        stroke?.let { setStroke(dp(1), it) }
    }

    /**
     * The views are full width, with a height that wraps unless one is given.
     */
    private fun topMargin(space: Int, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply { topMargin = dp(space) }

    /**
     * Rounds to the nearest pixel. At density 2.625, dp(25) is 65.625 and becomes 66.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).roundToInt()
}
