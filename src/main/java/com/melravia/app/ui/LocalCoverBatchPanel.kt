/*
 * Runs a batch workflow that attaches local cover images to game entries, rendered inside a task
 * dialog layer and driven by snapshots from a shared coordinator. show() subscribes render() to
 * the coordinator. render() either plays a short animation for a fresh manual pairing or hands the
 * snapshot to renderNow(), which picks one of five screens: recovery, finished summary, progress,
 * pairing or source pick. The pairing screen is built once and then patched in place by
 * refreshPairPage, which reuses cached thumbnails, the preview card and game rows found by their
 * tags. Selection, the group shown and scroll offsets live in fields shared by every render path
 * and are reset when the batch id changes. Images are decoded in jobs handed to CoverImageQueue,
 * cached in a byte-sized LRU and posted back to each ImageView still waiting for them; dismiss()
 * tears all of this down once.
 */
package com.melravia.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.media.ExifInterface
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.melravia.app.AppSettingsStore
import com.melravia.app.LocalCoverBatch
import com.melravia.app.LocalCoverBatchCoordinator
import com.melravia.app.LocalCoverBatchViewState
import com.melravia.app.LocalCoverItem
import com.melravia.app.LocalCoverPhase
import com.melravia.app.LocalCoverReason
import com.melravia.app.LocalCoverRecovery
import com.melravia.app.LocalCoverTarget
import com.melravia.app.MimiThumbnail
import com.melravia.app.R
import com.melravia.app.UiFeedback
import com.melravia.app.UiStrings
import com.melravia.app.UiTheme
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.max

/**
 * The callbacks are the panel's only way out: chooseFiles and chooseFolder back the pick and
 * reselect buttons, returnToAdd runs from back() when no current batch is in view, and closed runs
 * after every close().
 */
class LocalCoverBatchPanel(
    private val activity: Activity,
    private val chooseFiles: () -> Unit,
    private val chooseFolder: () -> Unit,
    private val returnToAdd: () -> Unit,
    private val closed: () -> Unit,
) {
    /**
     * Settings are read once at construction, so a language or theme change only shows up in a
     * panel built afterwards.
     */
    private val preferences = AppSettingsStore(activity).load()
    private val localized = UiStrings.forLanguage(activity, preferences.language)
    /**
     * Kotlin binds the infix `and` tighter than `==`, and `&&` tighter than `||`, so this reads as
     * DARK, or SYSTEM while the night-mode bits are set.
     */
    private val dark = preferences.uiTheme == UiTheme.DARK ||
        preferences.uiTheme == UiTheme.SYSTEM &&
        activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    private val c = PocketUiControls(activity, UiPalette.forGlass(dark))
    private val presentation = SettingsPresentation(c)
    private val coordinator = LocalCoverBatchCoordinator.get(activity)
    /**
     * The layer's back and close buttons are routed through back() and close(), so both paths
     * pause the coordinator and dismiss the panel.
     */
    private val layer = PocketTaskLayer(
        activity,
        c,
        TaskLayerKind.TASK,
        showBack = true,
        onBack = { back() },
        onClose = { close() },
    )
    private val imageWorker = CoverImageQueue()
    /**
     * The budget is in bytes because sizeOf returns the bitmap's byteCount; a 256 MB heap limit
     * gives 32 MB of cached bitmaps, and the least recently used ones are evicted first.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * Maps each image key to the views waiting on the one decode already queued for it, so the
     * same image at the same size is decoded only once; weak references keep discarded views
     * collectable.
     */
    private val imageRequests = mutableMapOf<String, MutableList<WeakReference<ImageView>>>()
    private var disposed = false
    /**
     * A first guess at the panel width taken from the screen width; the layout listener in init
     * replaces it with the real measured width.
     */
    private var widthDp = (activity.resources.configuration.screenWidthDp - 24)
    /**
     * Id of the batch this panel has shown while it was unfinished. The finished summary is only
     * drawn for that batch, so a batch that was already finished when the panel opened leads to
     * the pick screen.
     */
    private var shownTask = coordinator.current().batch?.takeUnless { it.finished }?.id
    private var unsubscribe: (() -> Unit)? = null
    /**
     * The last snapshot rendered; render() compares each new snapshot against it and the screen
     * builders read targets and busy from it.
     */
    private var state = coordinator.current()
    /**
     * Id of the unpaired item shown in the viewer on the pending side; currentPairItem moves it to
     * a neighbour once that item leaves the unmatched list.
     */
    private var selected: String? = null
    /**
     * Id of the manual pair highlighted while the paired group is shown.
     */
    private var reviewed: String? = null
    private var detailsExpanded = false
    /**
     * Scroll position of the pending game list saved while the paired group is shown, restored on
     * switching back or after an undo.
     */
    private var pendingGameY = 0
    private var gameY = 0
    private var pairedGroup = false
    /**
     * Set together by the unpair button: once a later snapshot lists this image as unmatched
     * again, renderNow reselects it and renderGames scrolls to the row of restoreGame.
     */
    private var undoImage: String? = null
    private var restoreGame: String? = null
    /**
     * Pauses the coordinator when the window loses focus, but only in the MATCHING phase while
     * some item is queued for text reading and has no scan yet.
     */
    private val pauseWhenHidden = ViewTreeObserver.OnWindowFocusChangeListener { focused ->
        if (!focused && state.batch?.takeIf { it.phase == LocalCoverPhase.MATCHING }?.items?.any {
                it.ocrQueued && it.scan == null
            } == true
        ) {
            coordinator.pause()
        }
    }
    /**
     * Non-null only while a pairing page is on screen; refreshPairPage compares its fields with
     * the new snapshot to decide between patching and a full rebuild.
     */
    private var pairPage: PairPage? = null
    private var pairPreview: View? = null
    private var pairPreviewItem: LocalCoverItem? = null
    private var gamesGrid: LinearLayout? = null
    private var gameScroll: ScrollView? = null
    private var thumbnailColumn: LinearLayout? = null
    private var thumbnailScroll: ScrollView? = null
    /**
     * pairMotion and animatingPair exist while a pairing animation runs; render() and every
     * pairing control ignore input until onAnimationEnd clears them.
     */
    private var pairMotion: ValueAnimator? = null
    private var animatingPair = false
    /**
     * Target id to version suffix, used by gameCaption and gameText to build row captions.
     */
    private var versionLabels: Map<String, String> = emptyMap()
    /**
     * Rows keyed by their tag string ("cover.game.<target>" or "cover.pair.<item>") so renderGames
     * can reuse views whose game and item did not change.
     */
    private var gameRows: Map<String, GameRow> = emptyMap()
    private val thumbnailViews = mutableMapOf<String, ImageView>()
    /**
     * Views that are disabled together while the coordinator is busy or a pairing animation runs;
     * allGameCells() returns a copy of it.
     */
    private val pairControls = mutableListOf<View>()
    /**
     * Holder for the finish button; prepareToolbar moves it into the header or below the group
     * tabs, so every full render detaches it first.
     */
    private val tools = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        tag = "cover.batch.tools"
    }
    /**
     * Ignores taps during the pairing animation, since the snapshot the user would be saving is
     * about to change.
     */
    private val finish = presentation.compact(c.actionButton(string(R.string.cb_save_finish), true) {
        if (animatingPair) {
            return@actionButton
        }
        hideKeyboard()
        coordinator.saveAndFinish()
    }, true, 0).apply {
        tag = "cover.batch.finish"
        includeFontPadding = false
        setLineSpacing(0f, 1f)
        setPadding(c.dp(12), c.dp(4), c.dp(12), c.dp(4))
    }
    private val done: Button = c.actionButton(string(R.string.cb_complete), true) { close() }.apply {
        tag = "cover.batch.done"
    }

    fun getLayer() = layer

    val isShowing get() = layer.dialog.isShowing

    init {
        layer.panel.tag = "cover.batch.panel"
        layer.panel.isFocusableInTouchMode = true
        layer.title.isAccessibilityHeading = true
        // Converts the panel width from pixels to dp. A changed width only triggers a render in
        // the pairing phase, where the toolbar layout depends on it; PairPage.width then differs,
        // so the posted render rebuilds the page instead of patching it.
        layer.panel.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val nextWidthDp = (view.width / activity.resources.displayMetrics.density).toInt()
            if (!disposed && nextWidthDp > 0 && nextWidthDp != widthDp) {
                widthDp = nextWidthDp
                if (state.batch?.phase == LocalCoverPhase.PAIRING) {
                    // Posted rather than run inside the layout callback, so the rebuild happens
                    // after the current layout pass and is skipped if the panel was dismissed
                    // meanwhile.
                    view.post { if (!disposed) render(state) }
                }
            }
        }
        layer.panel.viewTreeObserver.addOnWindowFocusChangeListener(pauseWhenHidden)
    }

    /**
     * The layer is shown before subscribing, so snapshots delivered by subscribe have a live layer
     * to draw into. The coordinator is resumed only when neither it nor the batch reports a
     * problem and the batch is unfinished.
     */
    fun show() {
        layer.show()
        unsubscribe = coordinator.subscribe(::render)
        // Focus goes to the panel only in touch mode, where it is focusable thanks to
        // isFocusableInTouchMode; keyboard users keep the focus the system chose.
        layer.panel.post { if (layer.panel.isInTouchMode) layer.panel.requestFocus() }
        if (coordinator.current().let {
                it.problem == LocalCoverReason.NONE &&
                    it.batch?.let { batch -> !batch.finished && batch.error == LocalCoverReason.NONE } == true
            }
        ) {
            coordinator.resume()
        }
    }

    fun refresh() = coordinator.resume()

    /**
     * Runs at most once because of the disposed flag. Unsubscribing first stops further renders,
     * and cancelling the animator triggers onAnimationEnd, which sees disposed and skips its final
     * render.
     */
    fun dismiss() {
        if (disposed) return
        disposed = true
        unsubscribe?.invoke()
        unsubscribe = null
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, hence the
        // check.
        if (layer.panel.viewTreeObserver.isAlive) {
            layer.panel.viewTreeObserver.removeOnWindowFocusChangeListener(pauseWhenHidden)
        }
        pairMotion?.cancel()
        hideKeyboard()
        layer.dismiss(false)
        // Decodes that finish after this point see disposed on the UI thread and recycle their
        // bitmap instead of caching it.
        imageWorker.close()
        imageRequests.clear()
        cache.evictAll()
    }

    /**
     * Pauses the coordinator before dismissing, then reports the close to the host through
     * closed().
     */
    private fun close() {
        coordinator.pause()
        dismiss()
        closed()
    }

    /**
     * Returns true only on API 30 and above when the IME inset is visible; on older versions it
     * still hides the keyboard but returns false, so back() never treats the press as consumed
     * there. Focus is cleared only when a keyboard was open.
     */
    private fun hideKeyboard(): Boolean {
        val input = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val rootInsets = layer.panel.rootWindowInsets
        val keyboardOpen = rootInsets?.let {
            if (Build.VERSION.SDK_INT >= 30) it.isVisible(WindowInsets.Type.ime()) else false
        } == true
        input.hideSoftInputFromWindow(layer.panel.windowToken, 0)
        if (keyboardOpen) layer.dialog.currentFocus?.clearFocus()
        return keyboardOpen
    }

    /**
     * Moves focus to the view with this tag only outside touch mode, so keyboard and D-pad users
     * keep their place after a rebuild; it is posted so the view from the new render exists by
     * then.
     */
    private fun keyboardFocus(tag: String) {
        layer.panel.post {
            if (!disposed && !layer.panel.isInTouchMode) {
                layer.panel.findViewWithTag<View>(tag)?.requestFocus()
            }
        }
    }

    private fun back() {
        // The first back press while the keyboard is up only closes the keyboard.
        if (hideKeyboard()) return
        // An unfinished batch, or the batch this panel has shown, means back just closes; with no
        // batch or a finished batch shown elsewhere, closing also returns to the add screen.
        if (state.batch?.takeIf { !it.finished || it.id == shownTask } != null) {
            close()
        } else {
            close()
            returnToAdd()
        }
    }

    private fun string(id: Int, vararg args: Any) = UiStrings.get(activity, id, *args)

    /**
     * The count is passed both as the quantity that selects the plural form and as its format
     * argument, read from the language-specific resources.
     */
    private fun plural(id: Int, count: Int) = localized.resources.getQuantityString(id, count, count)

    /**
     * Pairs region keys with names by position; zip stops at the shorter array, so an extra key or
     * name is dropped.
     */
    private val regionLabels by lazy {
        val keys = localized.resources.getStringArray(R.array.cb_region_keys)
        val names = localized.resources.getStringArray(R.array.cb_region_names)
        keys.zip(names).toMap()
    }

    private fun label(value: String, role: UiTextRole = UiTextRole.LABEL): TextView =
        c.text(value, role).apply { includeFontPadding = false }

    private fun detach(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    private fun icon(resource: Int): ImageView = ImageView(activity).apply {
        setImageResource(resource)
        imageTintList = ColorStateList.valueOf(c.colors.text)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * NONE yields an empty string, which callers filter with isNotBlank. LIMIT and
     * SOURCE_UNAVAILABLE pick the folder wording when the unfinished batch has a tree, and any
     * reason not listed falls back to the generic storage message.
     */
    private fun error(reason: LocalCoverReason) = when (reason) {
        LocalCoverReason.NONE -> ""
        LocalCoverReason.BUSY -> string(R.string.cb_busy)
        LocalCoverReason.LIMIT -> string(
            if (state.batch?.takeIf { !it.finished }?.tree != null) R.string.cb_folder_limit
            else R.string.cb_limit,
        )
        LocalCoverReason.INVALID_IMAGE -> string(R.string.cb_invalid)
        LocalCoverReason.SOURCE_UNAVAILABLE -> string(
            if (state.batch?.takeIf { !it.finished }?.tree != null) R.string.cb_folder_unavailable
            else R.string.cb_files_unavailable,
        )
        LocalCoverReason.STORAGE_FULL -> string(R.string.cb_space)
        LocalCoverReason.STATE_UNREADABLE -> string(R.string.cb_state_unreadable)
        LocalCoverReason.TARGET_CHANGED -> string(R.string.cb_changed)
        else -> string(R.string.cb_storage)
    }

    private fun render(next: LocalCoverBatchViewState) {
        // Snapshots that arrive during the pairing animation are dropped; onAnimationEnd renders
        // coordinator.current(), so the newest state is drawn once it ends.
        if (disposed || animatingPair) return
        val oldBatch = state.batch
        // Fast path: the pairing page is on screen and the new snapshot only turns busy, with an
        // equal batch, problem and targets. The screen stays as it is and only the finish button
        // and pairing controls are disabled, which avoids a rebuild for every busy toggle.
        if (oldBatch?.phase == LocalCoverPhase.PAIRING &&
            layer.viewport.childCount > 0 &&
            next.busy && next.batch == oldBatch &&
            next.problem == state.problem && next.targets == state.targets
        ) {
            state = next
            finish.isEnabled = false
            allGameCells().forEach { cell -> cell.isEnabled = false }
            return
        }
        // An item that was just paired by hand: unpaired before, with a target now.
        val completed = next.batch
            ?.takeIf { it.id == oldBatch?.id && it.phase == LocalCoverPhase.PAIRING }
            ?.items
            ?.firstOrNull { item ->
                item.manual && item.target != null &&
                    oldBatch?.items?.any { it.id == item.id && it.target == null } == true
            }
        // The animation needs system animations enabled and a built page. The target is found by
        // its pending row tag "cover.game.<id>"; if either view is missing, the snapshot is drawn
        // at once.
        if (completed != null && ValueAnimator.areAnimatorsEnabled() && layer.viewport.childCount > 0) {
            val preview = layer.panel.findViewWithTag<View>("cover.batch.preview")
            val target = layer.panel.findViewWithTag<View>("cover.game.${completed.target?.id}")
            if (preview != null && target != null) {
                playPairMotion(preview, target)
                return
            }
        }
        renderNow(next)
    }

    // Moves a copy of the preview image onto the paired game row.
    private fun playPairMotion(preview: View, target: View) {
        // Relies on the preview card's first child being the ImageView holding a BitmapDrawable,
        // as preview() builds it; before the image has loaded, the current snapshot is drawn
        // without animation.
        val card = preview as? ViewGroup
        val imageView = card?.getChildAt(0) as? ImageView
        val image = imageView?.drawable as? BitmapDrawable
        val bitmap = image?.bitmap
        if (imageView == null || bitmap == null) {
            renderNow(coordinator.current())
            return
        }
        val root = layer.panel
        // Positions are measured relative to the panel because the ghost drawable is drawn in the
        // panel's overlay, whose coordinates start at the panel's origin.
        val origin = IntArray(2)
        root.getLocationInWindow(origin)
        fun center(view: View): PointF {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            return PointF(
                location[0] - origin[0] + view.width / 2f,
                location[1] - origin[1] + view.height / 2f,
            )
        }
        val start = center(imageView)
        val end = center(target)
        // Matches the FIT_CENTER scale of the preview: an 800x1000 bitmap in a 400x600 view gives
        // min(0.5, 0.6) = 0.5, so the ghost starts exactly over the visible image.
        val initialScale = minOf(
            imageView.width.toFloat() / bitmap.width,
            imageView.height.toFloat() / bitmap.height,
        )
        // The ghost ends at most 66% of the target row in both directions and never grows: a
        // 300x96 px row and the same bitmap give min(63.36/1000, 198/800) = 0.063, about 51x63 px.
        val finalScale = minOf(
            initialScale,
            minOf(target.height * .66f / bitmap.height, target.width * .66f / bitmap.width),
        )
        val ghost = BitmapDrawable(activity.resources, bitmap)
        animatingPair = true
        finish.isEnabled = false
        allGameCells().forEach { cell -> cell.isEnabled = false }
        root.overlay.add(ghost)
        // The real image is hidden so only the moving ghost is seen; updatePairViewer sets its
        // alpha back to 1 on the next render.
        imageView.alpha = 0f
        // Height of the arc in pixels: the term arrival·p·(1−p) peaks at p = 0.5 with arrival/4,
        // lifting the ghost 12 dp above the straight line halfway through.
        val arrival = c.dp(12) * 4
        pairMotion = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 260
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                val x = start.x + (end.x - start.x) * progress
                val y = start.y + (end.y - start.y) * progress - arrival * progress * (1f - progress)
                val scale = initialScale + (finalScale - initialScale) * progress
                val width = bitmap.width * scale / 2
                val height = bitmap.height * scale / 2
                ghost.setBounds(
                    (x - width).toInt(),
                    (y - height).toInt(),
                    (x + width).toInt(),
                    (y + height).toInt(),
                )
                preview.alpha = 1f - progress
                // The target row fades to 20% opacity, marking where the image lands.
                target.alpha = 1f - .8f * progress
                // Stays opaque until progress 0.8, then fades linearly: at 0.9 it is (0.1·5)·255 =
                // 127, at 1 it is 0.
                ghost.alpha = (255 * ((1f - progress) * 5).coerceAtMost(1f)).toInt()
            }
            addListener(object : AnimatorListenerAdapter() {
                // Also runs on cancel(); it removes the ghost and releases the gate before drawing
                // the newest snapshot, unless the panel was dismissed.
                override fun onAnimationEnd(animation: Animator) {
                    root.overlay.remove(ghost)
                    pairMotion = null
                    animatingPair = false
                    if (!disposed) renderNow(coordinator.current())
                }
            })
            this.start()
        }
    }

    private fun renderNow(next: LocalCoverBatchViewState) {
        // Captures the game list scroll position before any view is replaced, so the next build
        // can restore it.
        gameScroll?.let { gameY = it.scrollY }
        val nextTaskId = next.batch?.id
        // A different batch id resets all per-batch selection and scroll fields, so nothing from
        // the previous batch leaks into the new one.
        if (nextTaskId != state.batch?.id) {
            gameY = 0
            selected = null
            detailsExpanded = false
            pairedGroup = false
            reviewed = null
            pendingGameY = 0
        }
        // When the image of an undone pair shows up as unmatched, it is selected, the pending
        // group is shown and its saved scroll restored. If it is not there and the coordinator is
        // idle, the undo intent is dropped; while busy it keeps waiting for a later snapshot.
        undoImage?.let { id ->
            if (next.batch?.unmatched?.any { it.id == id } == true) {
                selected = id
                pairedGroup = false
                gameY = pendingGameY
                undoImage = null
            } else if (!next.busy) {
                undoImage = null
                restoreGame = null
            }
        }
        state = next
        val batch = next.batch
        // Records the batch as shown while it is unfinished, which later allows its finished
        // summary.
        if (batch != null && !batch.finished) shownTask = batch.id
        // The pairing page is patched in place when refreshPairPage accepts the snapshot;
        // otherwise everything below rebuilds the screen.
        if (batch != null && batch.phase == LocalCoverPhase.PAIRING && refreshPairPage(batch, next)) {
            return
        }
        // A full rebuild drops every cached pairing view, so the next pairing render creates fresh
        // ones instead of reusing views from a discarded page.
        pairPage = null
        gameRows = emptyMap()
        thumbnailColumn = null
        thumbnailScroll = null
        thumbnailViews.clear()
        pairPreview = null
        pairPreviewItem = null
        gamesGrid = null
        gameScroll = null
        pairControls.clear()
        // done, finish and tools are long-lived views that may still sit in the old header or
        // action row; a view can only have one parent, so they are detached before reuse.
        detach(done)
        detach(finish)
        detach(tools)
        tools.removeAllViews()
        restoreTaskHeader()
        val pairing = batch?.phase == LocalCoverPhase.PAIRING
        // The layer is expanded only for a pairing page with something to pair or review; every
        // other screen is sized to its content.
        val expanded = pairing && batch?.let { it.unmatched.isNotEmpty() || it.manualPairs.isNotEmpty() } == true
        layer.setExpandedTask(expanded)
        layer.setFitTaskContent(!expanded)
        val padding = c.dp(if (expanded) 12 else 24)
        layer.panel.setPadding(padding, padding, padding, padding)
        (layer.viewport.layoutParams as LinearLayout.LayoutParams).topMargin = c.dp(if (pairing) 8 else 16)
        c.type(layer.title, UiTextRole.TITLE)
        layer.title.includeFontPadding = false
        layer.title.setCompoundDrawablesRelative(null, null, null, null)
        layer.title.contentDescription = null
        // A coordinator-level problem takes precedence over the batch's own error.
        val problem = next.problem.takeUnless { it == LocalCoverReason.NONE }
            ?: batch?.error ?: LocalCoverReason.NONE
        val resumable = batch?.takeUnless { it.finished } != null
        layer.close.contentDescription = string(if (resumable) R.string.cb_close_resume else R.string.ui_close)
        // The recovery screen needs an idle coordinator and a problem LocalCoverRecovery counts as
        // blocking. During SAVING only STATE_UNREADABLE qualifies; other saving problems fall
        // through to renderProgress, which offers end and retry.
        if (!next.busy && LocalCoverRecovery.blocks(problem) &&
            (batch?.phase != LocalCoverPhase.SAVING || problem == LocalCoverReason.STATE_UNREADABLE)
        ) {
            renderRecovery(batch, next.copy(problem = problem))
        } else if (batch != null && batch.finished && shownTask == batch.id) {
            renderFinished(batch)
        } else if (batch != null && !batch.finished) {
            if (pairing) renderPairs(batch, next) else renderProgress(batch, next)
        } else {
            renderPick(next)
        }
    }

    /**
     * For the image-replace icon the row's first child, its icon view, gets a LocalCoverGlyph
     * drawable instead of the resource image.
     */
    private fun sourceRow(resource: Int, title: String, detail: String, tag: String, action: () -> Unit) = c.importSourceEntry(
        title,
        detail,
        resource,
        action,
    ).apply {
        this.tag = tag
        if (resource == R.drawable.icon_image_replace_outline) {
            ((this as ViewGroup).getChildAt(0) as ImageView).setImageDrawable(LocalCoverGlyph(c, "\ue3f4"))
        }
    }

    /**
     * A single retry action resumes the coordinator; the title follows the batch phase so a
     * pairing batch keeps the pairing title.
     */
    private fun renderRecovery(batch: LocalCoverBatch?, next: LocalCoverBatchViewState) {
        val page = c.column(16)
        c.add(page, notice(error(next.problem)))
        val retry = taskAction(string(R.string.cb_retry), primary = true, tag = "cover.batch.retry") {
            coordinator.resume()
        }
        layer.setContent(string(if (batch?.phase == LocalCoverPhase.PAIRING) R.string.cb_pair_title else R.string.cb_entry), layer.scroll(page), taskActions(listOf(retry)))
    }

    /**
     * Both source rows are disabled while busy or when the problem is STORAGE; this check does not
     * include STORAGE_FULL.
     */
    private fun renderPick(next: LocalCoverBatchViewState) {
        val page = c.column(16)
        error(next.problem).takeIf(String::isNotBlank)?.let { c.add(page, notice(it), 8) }
        c.add(
            page,
            sourceRow(R.drawable.icon_image_replace_outline, string(R.string.cb_pick), "", "cover.batch.choose") { chooseFiles() }
                .apply { isEnabled = !next.busy && next.problem != LocalCoverReason.STORAGE },
        )
        c.add(
            page,
            sourceRow(R.drawable.icon_folder_open_outline, string(R.string.cb_folder), "", "cover.batch.folder") { chooseFolder() }
                .apply { isEnabled = !next.busy && next.problem != LocalCoverReason.STORAGE },
            8,
        )
        c.add(page, label(string(R.string.cb_guide), UiTextRole.BODY).apply {
            tag = "cover.batch.guide"
            setTextColor(c.colors.secondary)
        }, 16)
        layer.setContent(string(R.string.cb_entry), layer.scroll(page), null, true)
    }

    /**
     * A polite live region lets screen readers announce the error once it appears, without
     * interrupting.
     */
    private fun notice(value: String) = label(value, UiTextRole.BODY).apply {
        setTextColor(c.colors.error)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    private fun taskAction(text: String, primary: Boolean = false, tag: String? = null, run: () -> Unit) = c.actionButton(text, primary, run).apply {
        this.tag = tag
    }

    /**
     * Returns null for an empty list, so screens without actions get no action row.
     */
    private fun taskActions(buttons: List<View>) = buttons.takeIf(List<View>::isNotEmpty)?.let { controls ->
        PocketActionRow(c).apply {
            controls.forEach { addView(it) }
        }
    }

    /**
     * Chooses a progress measure by phase: saved versus targeted items while saving, scanned
     * versus queued items while reading text, and otherwise items that have a path or a reason
     * against all items. For example, 10 queued items with 4 scanned show 4 of 10.
     */
    private fun renderProgress(task: LocalCoverBatch, next: LocalCoverBatchViewState) {
        val saving = task.phase == LocalCoverPhase.SAVING
        val matching = task.phase == LocalCoverPhase.MATCHING
        val reading = matching && task.items.any { it.ocrQueued }
        val processed = when {
            saving -> task.savedCount
            reading -> task.items.count { it.ocrQueued && it.scan != null }
            else -> task.items.count { it.path != null || it.reason != LocalCoverReason.NONE }
        }
        val total = when {
            saving -> task.items.count { it.target != null }
            reading -> task.items.count { it.ocrQueued }
            else -> task.items.size
        }
        val page = c.column(16)
        // An idle coordinator overrides the phase heading, so a stopped batch reads as paused or
        // as an interrupted save.
        val heading = when {
            !next.busy && saving -> R.string.cb_save_interrupted
            !next.busy -> R.string.cb_paused
            saving -> R.string.cb_saving
            reading -> R.string.cb_reading_titles
            matching -> R.string.cb_matching
            else -> R.string.cb_processing
        }
        // The count is hidden during matching without text reading, the one stage where no
        // meaningful count exists.
        if (next.busy && (!matching || reading)) c.add(
            page,
            label(string(R.string.cb_progress, processed, total), UiTextRole.CAPTION).apply {
                setTextColor(c.colors.secondary)
            },
            8,
        )
        val actions = mutableListOf<View>()
        if (next.busy) {
            c.add(
                page,
                ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    // Indeterminate when matching without text reading or when there is nothing to
                    // count; max is kept at least 1 because a zero max leaves the bar without a
                    // usable range.
                    isIndeterminate = matching && !reading || total == 0
                    max = total.coerceAtLeast(1)
                    progress = processed
                    // Giving the layers the background and progress ids lets the ProgressBar set
                    // the level of the clip layer, which reveals the text-coloured track from the
                    // start edge.
                    progressDrawable = LayerDrawable(
                        arrayOf(
                            progressTrack(c.colors.page),
                            ClipDrawable(
                                progressTrack(c.colors.text),
                                Gravity.START,
                                ClipDrawable.HORIZONTAL,
                            ),
                        ),
                    ).apply {
                        setId(0, android.R.id.background)
                        setId(1, android.R.id.progress)
                    }
                    indeterminateTintList = ColorStateList.valueOf(c.colors.text)
                },
                8,
            )
            // The bar has just been added as the last child; fixing its height to 8 dp keeps the
            // thin track.
            page.getChildAt(page.childCount - 1).layoutParams.height = c.dp(8)
        } else {
            // With nothing pending during SAVING the message depends on whether anything was
            // saved; with pending items it states saved and remaining counts; in other phases it
            // is the reason's error text. During a save, STORAGE_FULL wraps the message in a
            // space-specific sentence.
            val reason = next.problem.takeUnless { it == LocalCoverReason.NONE } ?: task.error
            (if (saving && task.pending.isEmpty()) {
                string(
                    if (task.savedCount > 0) R.string.cb_finish_write_failed
                    else R.string.cb_finish_only_failed,
                )
            } else if (saving) {
                string(R.string.cb_save_remaining, task.savedCount, task.pending.size)
            } else {
                error(reason)
            }).takeIf(String::isNotBlank)?.let { message ->
                c.add(
                    page,
                    notice(
                        if (reason == LocalCoverReason.STORAGE_FULL && saving) {
                            string(R.string.cb_space_save, message)
                        } else {
                            message
                        },
                    ),
                    8,
                )
            }
            // While saving, "end" (only when pending saves exist) gives up on them and retry
            // resumes.
            if (saving) {
                if (task.pending.isNotEmpty()) {
                    actions += taskAction(string(R.string.cb_end), tag = "cover.batch.end.failed") {
                        coordinator.endWithoutPendingSaves()
                    }
                }
                actions += taskAction(string(R.string.cb_retry), primary = true, tag = "cover.batch.retry") {
                    coordinator.resume()
                }
            } else if (reason in setOf(LocalCoverReason.SOURCE_UNAVAILABLE, LocalCoverReason.LIMIT)) {
                // For an unavailable source or a hit limit, end saves what exists and finishes,
                // and the reselect action reopens the folder picker when the batch came from a
                // tree, otherwise the file picker.
                actions += taskAction(string(R.string.cb_end)) { coordinator.saveAndFinish() }
                actions += taskAction(
                    string(if (task.tree != null) R.string.cb_choose_folder_short else R.string.cb_pick),
                    primary = true,
                    tag = "cover.batch.reselect",
                ) { if (task.tree != null) chooseFolder() else chooseFiles() }
            } else {
                actions += taskAction(string(R.string.cb_continue), primary = true, tag = "cover.batch.retry") {
                    coordinator.resume()
                }
            }
        }
        // Skipping the remaining text reading is offered whenever reading is incomplete, whether
        // the coordinator is busy or paused.
        if (reading && processed < total) {
            actions += taskAction(string(R.string.cb_skip_reading), tag = "cover.batch.skip.ocr") {
                coordinator.skipRemainingText()
            }
        }
        layer.setContent(string(heading), layer.scroll(page), taskActions(actions))
    }

    private fun progressTrack(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = c.dp(4).toFloat()
    }

    /**
     * Splits items into saved and unsaved. With 7 saved (2 of them manual) and 3 unsaved, the
     * summary reads "5 auto · 2 manual · 3 skipped"; zero parts are dropped.
     */
    private fun renderFinished(task: LocalCoverBatch) {
        val added = task.items.filter { it.saved }
        val skipped = task.items.filterNot { it.saved }
        val manual = added.count { it.manual }
        val notSelected = skipped.size
        if (added.isNotEmpty()) {
            layer.title.setCompoundDrawablesRelative(
                LocalCoverGlyph(c, "\ue86c").apply {
                    setBounds(0, 0, c.dp(24), c.dp(24))
                    colorFilter = PorterDuffColorFilter(
                        FeedbackPresentationPolicy.toneColor(FeedbackTone.SUCCESS, dark),
                        PorterDuff.Mode.SRC_IN,
                    )
                },
                null,
                null,
                null,
            )
            layer.title.compoundDrawablePadding = c.dp(8)
        }
        val page = c.column(16)
        val actions = mutableListOf<View>()
        val summary = listOf(
            if (added.size > manual) plural(R.plurals.cb_result_auto, added.size - manual) else null,
            if (manual > 0) plural(R.plurals.cb_result_manual, manual) else null,
            if (notSelected > 0) plural(R.plurals.cb_result_skipped, notSelected) else null,
        ).filterNotNull().joinToString(" \u00b7 ")
        if (!detailsExpanded && summary.isNotEmpty()) {
            c.add(page, label(summary, UiTextRole.CAPTION).apply { setTextColor(c.colors.secondary) })
        }
        if (!detailsExpanded && skipped.isNotEmpty()) {
            c.add(
                page,
                label(
                    string(
                        R.string.cb_unused_hint,
                    ),
                    UiTextRole.BODY,
                ).apply { setTextColor(c.colors.secondary) },
                8,
            )
        }
        if (added.isNotEmpty() || skipped.isNotEmpty() || task.duplicateCount > 0 || !task.enumerated) {
            actions += c.actionButton(
                string(if (detailsExpanded) R.string.cb_hide_saved else R.string.cb_show_saved),
            ) {
                // Toggling redraws from the captured task instead of a fresh snapshot, then
                // returns keyboard focus to the toggle, which is rebuilt with the same tag.
                detailsExpanded = !detailsExpanded
                renderFinished(task)
                keyboardFocus("cover.batch.details")
            }.apply { tag = "cover.batch.details" }
        }
        if (detailsExpanded) {
            // Version labels cover the current targets plus the targets of saved items that are no
            // longer listed, so entries removed since saving still get a label.
            val versions = CoverPairLabels.forTargets(
                state.targets +
                    added.mapNotNull { it.target }.filterNot { current ->
                        state.targets.any { it.id == current.id }
                    },
                regionLabels,
            ) { string(R.string.cb_entry_number, it) }
            if (added.isNotEmpty()) {
                added.forEach { item ->
                    val target = requireNotNull(item.target)
                    val version = listOf(target.label, versions[target.id]?.takeIf(String::isNotEmpty))
                        .filterNotNull()
                        .joinToString(" \u00b7 ")
                    c.add(page, resultRow(version, item.preparedPath), 8)
                }
            }
            if (skipped.isNotEmpty()) {
                if (added.isNotEmpty()) {
                    c.add(page, label(plural(R.plurals.cb_detail_unused, skipped.size), UiTextRole.LABEL).apply {
                        isAccessibilityHeading = true
                    }, 24)
                }
                // groupBy keeps keys in order of first appearance, so unsaved items are listed
                // bunched by reason in that order; each row shows the item's first name, so names
                // must not be empty.
                skipped.groupBy {
                    when (it.reason) {
                        LocalCoverReason.LIMIT,
                        LocalCoverReason.INVALID_IMAGE,
                        -> R.string.cb_reason_unreadable
                        LocalCoverReason.ALREADY_COVERED,
                        LocalCoverReason.TARGET_COVERED,
                        -> R.string.cb_reason_covered
                        LocalCoverReason.NOT_RECEIVED -> R.string.cb_reason_not_received
                        LocalCoverReason.TARGET_CHANGED,
                        LocalCoverReason.TARGET_REMOVED,
                        -> R.string.cb_reason_changed
                        LocalCoverReason.CONFLICT,
                        LocalCoverReason.NAME_UNCLEAR,
                        LocalCoverReason.NO_TARGET,
                        -> R.string.cb_reason_unmatched
                        LocalCoverReason.NOT_SAVED -> R.string.cb_reason_not_saved
                        else -> R.string.cb_reason_unused
                    }
                }.forEach { (reason, rows) ->
                    rows.forEach { item ->
                        c.add(page, resultRow(item.names.first(), item.path, string(reason)), 8)
                    }
                }
            }
            if (task.duplicateCount > 0) {
                c.add(
                    page,
                    label(plural(R.plurals.cb_duplicates, task.duplicateCount), UiTextRole.CAPTION).apply {
                        setTextColor(c.colors.secondary)
                    },
                    16,
                )
            }
            if (!task.enumerated) {
                c.add(page, label(string(R.string.cb_unread_folder), UiTextRole.BODY), 16)
            }
        }
        val title = if (added.isEmpty()) {
            string(R.string.cb_no_added)
        } else {
            plural(R.plurals.cb_added_covers, added.size)
        }
        // done is reused across renders and may still have a parent from an earlier summary.
        detach(done)
        actions += done
        layer.setContent(title, layer.scroll(page), taskActions(actions), false, false)
    }

    /**
     * A 48 dp row whose thumbnail is decoded at 160 px from the path, or drawn by MimiThumbnail
     * from the name when no path exists.
     */
    private fun resultRow(name: String, path: String?, detail: String? = null) = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = c.dp(48)
        val thumbnail = RoundedCoverView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = presentation.surface(false, 8)
            clipToOutline = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            if (path != null) {
                loadImage(this, path, 160)
            } else {
                MimiThumbnail.bind(this, null, name, c.colors)
            }
        }
        addView(thumbnail, LinearLayout.LayoutParams(c.dp(48), c.dp(48)))
        val labels = c.column(4)
        c.add(labels, label(name, UiTextRole.BODY))
        if (detail != null) c.add(labels, label(detail, UiTextRole.CAPTION).apply { setTextColor(c.colors.secondary) }, 4)
        addView(labels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = c.dp(16) })
    }

    /**
     * Rebuilds the standard header order — back, title taking the remaining width, close — undoing
     * the rearranged header prepareToolbar may have left.
     */
    private fun restoreTaskHeader() {
        layer.header.removeAllViews()
        layer.header.addView(layer.back, LinearLayout.LayoutParams(c.dp(48), c.dp(48)).apply { marginEnd = c.dp(8) })
        layer.header.addView(layer.title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        layer.header.addView(layer.close, LinearLayout.LayoutParams(c.dp(48), c.dp(48)).apply { marginStart = c.dp(8) })
    }

    /**
     * Places the group tabs and finish button in one of three layouts. With density 2, a 600 px
     * content width, 240 px tabs, a 150 px title and a 180 px finish: the tabs would start at 180
     * but the tools only reach 308, short of 436, so a single row fails; 150+16+180+16+96 = 458
     * fits, so finish joins the header and the tabs row is returned.
     */
    private fun prepareToolbar(task: LocalCoverBatch, next: LocalCoverBatchViewState, title: String): View? {
        finish.isEnabled = !next.busy
        val finishLabel = string(if (task.pending.isEmpty()) R.string.cb_end else R.string.cb_save_finish)
        finish.text = finishLabel
        finish.contentDescription = finishLabel
        // The finish button is as wide as its text plus 26 dp, but at least 88 dp.
        val finishWidth = max(c.dp(88), ceil(finish.paint.measureText(finishLabel)).toInt() + c.dp(26))
        val complete = task.unmatched.isEmpty() && task.manualPairs.isEmpty()
        // With nothing to pair or review there are no tabs and the header is left as
        // restoreTaskHeader built it; the callers then put finish in the action row.
        if (complete) return null
        val groups = groupTabs(task)
        // Measured with unlimited width and an exact 48 dp height, so measuredWidth is the natural
        // width of both tabs.
        groups.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(c.dp(48), View.MeasureSpec.EXACTLY),
        )
        val titleWidth = ceil(layer.title.paint.measureText(title)).toInt()
        // Before the first layout the panel width is 0, so the dp estimate is used.
        val panelWidth = (layer.panel.width.takeIf { it > 0 } ?: c.dp(widthDp)) -
            layer.panel.paddingStart - layer.panel.paddingEnd
        val availableTools = panelWidth.coerceAtLeast(1)
        val gap = c.dp(8)
        // Start of the tabs when centred in the content width.
        val centeredGroups = (availableTools - groups.measuredWidth) / 2
        // Width left for the tabs once finish, a gap and the 48 dp close button are reserved.
        val nativeToolsWidth = availableTools - finishWidth - gap - c.dp(48)
        val singleLine = centeredGroups >= titleWidth + gap &&
            nativeToolsWidth >= centeredGroups + groups.measuredWidth + gap
        // The group tabs join the header row only if they fit centered between the title and the finish button.
        tools.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        tools.addView(finish, LinearLayout.LayoutParams(finishWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
        layer.back.visibility = View.GONE
        layer.close.visibility = View.VISIBLE
        if (singleLine) {
            layer.header.removeAllViews()
            layer.header.addView(layer.back, LinearLayout.LayoutParams(c.dp(48), c.dp(48)))
            layer.header.addView(layer.title, LinearLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Two fixed spacers centre the tabs: the first fills from the title's end to the
            // centred start, the second from the tabs' end to the finish button.
            layer.header.addView(
                View(activity),
                LinearLayout.LayoutParams(centeredGroups - titleWidth, 1),
            )
            layer.header.addView(groups, LinearLayout.LayoutParams(groups.measuredWidth, c.dp(48)))
            layer.header.addView(
                View(activity),
                LinearLayout.LayoutParams(nativeToolsWidth - centeredGroups - groups.measuredWidth, 1),
            )
            layer.header.addView(
                tools,
                LinearLayout.LayoutParams(finishWidth, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            layer.header.addView(
                layer.close,
                LinearLayout.LayoutParams(c.dp(48), c.dp(48)).apply { marginStart = gap },
            )
            return null
        }
        // Without room for centred tabs, finish goes into the header just before close if title,
        // finish and close fit in one row; the tabs then form their own centred row.
        val compactTools = availableTools >= titleWidth + gap + finishWidth + gap + c.dp(48)
        if (compactTools) {
            layer.header.addView(
                tools,
                layer.header.childCount - 1,
                LinearLayout.LayoutParams(finishWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = gap
                },
            )
        }
        val row = FrameLayout(activity).apply {
            addView(
                groups,
                FrameLayout.LayoutParams(groups.measuredWidth, c.dp(48), Gravity.CENTER_HORIZONTAL),
            )
        }
        if (compactTools) return row
        // Otherwise the tabs row and the right-aligned finish button are stacked below the header.
        return c.column(8).apply {
            addView(row, LinearLayout.LayoutParams(-1, c.dp(48)))
            addView(
                tools,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.END
                    topMargin = gap
                },
            )
        }
    }

    /**
     * Ignored when the group is already shown, during the animation, or while busy. Going to the
     * paired group saves the pending scroll and reviews the first pair; coming back restores it.
     * gameScroll is cleared so renderNow does not overwrite gameY with the old list's position,
     * and pairPage is cleared to force a full rebuild.
     */
    private fun switchGroup(paired: Boolean) {
        if (paired == pairedGroup || animatingPair || coordinator.current().busy) return
        hideKeyboard()
        gameScroll?.let { gameY = it.scrollY }
        if (paired) {
            pendingGameY = gameY
            pairedGroup = true
            reviewed = state.batch?.manualPairs?.firstOrNull()?.id
            gameY = 0
        } else {
            pairedGroup = false
            gameY = pendingGameY
        }
        gameScroll = null
        pairPage = null
        renderNow(state)
        keyboardFocus(if (paired) "cover.batch.paired" else "cover.batch.pending")
    }

    /**
     * The pending tab counts the games still free to receive a cover, not the unmatched images;
     * the paired tab counts manual pairs.
     */
    private fun groupTabs(task: LocalCoverBatch) = LinearLayout(activity).apply {
        tag = "cover.batch.groups"
        gravity = Gravity.CENTER_VERTICAL
        setPadding(c.dp(4), 0, c.dp(4), 0)
        background = presentation.surface(false, 24)
        addView(
            groupTab(
                plural(R.plurals.cb_to_match, availableGames(task).size),
                false,
                "cover.batch.pending",
            ),
            LinearLayout.LayoutParams(-2, c.dp(48)),
        )
        addView(
            groupTab(
                plural(R.plurals.cb_paired, task.manualPairs.size),
                true,
                "cover.batch.paired",
            ),
            LinearLayout.LayoutParams(-2, c.dp(48)),
        )
    }

    /**
     * The selected tab gets a filled surface; the other shows a surface only when focused or
     * pressed and is transparent otherwise, inset 4 dp vertically. Its enabled state is set at
     * creation and it joins pairControls for later disabling.
     */
    private fun groupTab(label: String, paired: Boolean, tag: String) = c.button(
        label,
        pairedGroup == paired,
    ) { switchGroup(paired) }.apply {
        this.tag = tag
        isSelected = pairedGroup == paired
        c.type(this, UiTextRole.CAPTION)
        includeFontPadding = false
        isSingleLine = true
        minWidth = c.dp(48)
        minimumWidth = c.dp(48)
        background = InsetDrawable(
            if (isSelected) presentation.surface(true, 20) else {
                StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), presentation.surface(false, 20))
                    addState(intArrayOf(android.R.attr.state_pressed), presentation.surface(false, 20))
                    addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
                }
            },
            0,
            c.dp(4),
            0,
            c.dp(4),
        )
        setPadding(c.dp(12), 0, c.dp(12), 0)
        setTextColor(c.contentColors(isSelected))
        isEnabled = !state.busy && !animatingPair
        pairControls += this
    }

    /**
     * Keeps the selected image while it is still unmatched. Otherwise it takes the next unmatched
     * item after the old selection in item order, or the first unmatched item: with items A, B, C,
     * D, B selected and just paired, and A and D unmatched, it moves on to D rather than back to
     * A.
     */
    private fun currentPairItem(task: LocalCoverBatch): LocalCoverItem? {
        val pending = task.unmatched
        val paired = task.manualPairs
        val chosen = pending.firstOrNull { it.id == selected }
            ?: task.items.indexOfFirst { it.id == selected }.let { index ->
                val pendingIds = pending.mapTo(mutableSetOf(), LocalCoverItem::id)
                // With no selection indexOfFirst gives −1, so drop(0) searches from the first
                // item.
                task.items.drop(index + 1).firstOrNull { it.id in pendingIds } ?: pending.firstOrNull()
            }
        selected = chosen?.id
        // Once nothing is left to pair but pairs exist, it switches to the paired group by itself,
        // saving the pending scroll.
        if (pending.isEmpty() && paired.isNotEmpty() && !pairedGroup) {
            pendingGameY = gameY
            pairedGroup = true
            reviewed = paired.first().id
            gameY = 0
        }
        // Keeps reviewed pointing at an existing pair, falling back to the first pair or null.
        if (paired.none { it.id == reviewed }) {
            reviewed = paired.firstOrNull()?.id
        }
        return if (pairedGroup) paired.firstOrNull { it.id == reviewed } else chosen
    }

    private fun renderPairs(task: LocalCoverBatch, next: LocalCoverBatchViewState) {
        val current = currentPairItem(task)
        val pending = task.unmatched
        val paired = task.manualPairs
        val failed = pending.firstOrNull { it.id == selected }
        val title = string(R.string.cb_pair_title)
        val toolbar = prepareToolbar(task, next, title)
        val page = c.column(0)
        val toolbarStage = c.column(0)
        if (toolbar != null) {
            page.addView(toolbarStage, LinearLayout.LayoutParams(-1, -2))
        }
        if (toolbar != null) {
            toolbarStage.addView(toolbar, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = c.dp(8) })
        }
        // Explains why the selected image came back unmatched, but only on the pending side while
        // a game is still available to pick.
        failed?.reason?.let { reason ->
            when (reason) {
                LocalCoverReason.TARGET_CHANGED -> R.string.cb_target_retry
                LocalCoverReason.TARGET_COVERED -> R.string.cb_target_covered
                LocalCoverReason.TARGET_REMOVED -> R.string.cb_target_removed
                else -> null
            }?.let { message ->
                if (!pairedGroup && availableGames(task).isNotEmpty()) {
                    c.add(page, label(string(message), UiTextRole.BODY), 8)
                }
            }
        }
        // When no item has a usable image path, the page only explains this and offers finish.
        if (pending.isEmpty() && paired.isEmpty() && task.pending.isEmpty() &&
            task.items.isNotEmpty() &&
            task.items.none { it.path != null }
        ) {
            c.add(page, label(string(R.string.cb_no_usable_hint), UiTextRole.BODY), 8)
            detach(tools)
            detach(finish)
            layer.setContent(string(R.string.cb_no_usable), layer.scroll(page), taskActions(listOf(finish)))
            return
        }
        // With nothing to pair or review, the hint depends on whether automatic matches are still
        // waiting to be saved.
        if (pending.isEmpty() && paired.isEmpty()) {
            c.add(
                page,
                label(
                    string(if (task.pending.isNotEmpty()) R.string.cb_no_manual_needed else R.string.cb_empty_hint),
                    UiTextRole.BODY,
                ),
                8,
            )
            detach(tools)
            detach(finish)
            layer.setContent(title, layer.scroll(page), taskActions(listOf(finish)))
            return
        }
        // The toolbar stage is added at the top even when empty, so refreshPairPage can fill it
        // later without a rebuild.
        if (toolbarStage.parent == null) page.addView(toolbarStage, 0, LinearLayout.LayoutParams(-1, -2))
        val split = LinearLayout(activity)
        val viewer = c.column(0)
        val rightPanel = c.column(0)
        // At a font scale of 1.3 or more the viewer gets 40% of the width instead of 45%, leaving
        // more room for game names.
        val largeFont = activity.resources.configuration.fontScale >= 1.3f
        val viewerWeight = if (largeFont) .4f else .45f
        split.addView(viewer, LinearLayout.LayoutParams(0, -1, viewerWeight).apply { marginEnd = c.dp(8) })
        split.addView(rightPanel, LinearLayout.LayoutParams(0, -1, 1f - viewerWeight).apply { marginStart = c.dp(8) })
        page.addView(split, LinearLayout.LayoutParams(-1, 0, 1f))
        val viewerStage = LinearLayout(activity).apply {
            tag = "cover.batch.viewer"
            gravity = Gravity.CENTER_VERTICAL
        }
        viewer.addView(viewerStage, LinearLayout.LayoutParams(-1, 0, 1f))
        // Records the parameters this page was built for; refreshPairPage rebuilds when any of
        // them changes.
        pairPage = PairPage(
            taskId = task.id,
            width = widthDp,
            paired = pairedGroup,
            targets = next.targets,
            viewer = viewerStage,
            toolbar = toolbarStage,
        )
        // Runs after pairPage is set, because updatePairViewer returns early without it.
        updatePairViewer(task, current)
        // Labels also cover targets of existing pairs that are no longer listed among the current
        // targets.
        versionLabels = CoverPairLabels.forTargets(
            state.targets +
                paired.mapNotNull { it.target }.filterNot { current ->
                    state.targets.any { it.id == current.id }
                },
            regionLabels,
        ) {
            string(R.string.cb_entry_number, it)
        }
        gamesGrid = c.column(4)
        gameScroll = layer.scroll(requireNotNull(gamesGrid))
        rightPanel.addView(gameScroll, LinearLayout.LayoutParams(-1, 0, 1f))
        layer.setContent(title, page)
        // Called after setContent, so the rows are added to a scroll view that is already placed
        // in the layer.
        renderGames()
    }

    private fun resetGameScroll() {
        gameY = 0
        gameScroll?.scrollTo(0, 0)
    }

    /**
     * A game can take a cover only if it is not already covered and no item of the batch occupies
     * it; this reads state.targets, which renderNow updates before any screen is built.
     */
    private fun availableGames(task: LocalCoverBatch): List<LocalCoverTarget> {
        val occupied = task.occupied
        return state.targets.filter { !it.covered && it.id !in occupied }
    }

    /**
     * Updates a column to show exactly the given children in order while keeping views that are
     * already there, so their images and focus survive. For [A, B, C] and the list [C, A]: B is
     * removed, C is moved to the front, A stays. Margins are reset to 0 for the first child and 4
     * dp for the rest.
     */
    private fun reconcile(column: LinearLayout, children: List<View>, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        children.toSet().let { allowed ->
            for (index in column.childCount - 1 downTo 0) {
                if (column.getChildAt(index) !in allowed) column.removeViewAt(index)
            }
        }
        children.forEachIndexed { index, child ->
            if (column.getChildAt(index) != child) {
                detach(child)
                column.addView(child, index, LinearLayout.LayoutParams(-1, height))
            }
            val params = child.layoutParams as LinearLayout.LayoutParams
            val top = if (index == 0) 0 else c.dp(4)
            if (params.topMargin != top || params.height != height) {
                params.topMargin = top
                params.height = height
                child.layoutParams = params
            }
        }
    }

    /**
     * The rail's column and scroll view are created once and reused; thumbnail views for items
     * that left the list are dropped from the cache.
     */
    private fun thumbnails(items: List<LocalCoverItem>, activeId: String?): View {
        val column = thumbnailColumn ?: c.column(4).also { thumbnailColumn = it }
        val scroll = thumbnailScroll ?: layer.scroll(column).apply {
            tag = "cover.batch.thumbnails"
            thumbnailScroll = this
        }
        thumbnailViews.keys.retainAll(items.mapTo(HashSet(), LocalCoverItem::id))
        // Each thumbnail is created once per item id; its click handler reads the current state
        // when tapped, so it stays valid across snapshots.
        val rows = items.map { item ->
            val view = thumbnailViews.getOrPut(item.id) {
                ImageView(activity).apply {
                    tag = "cover.image.${item.id}"
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    clipToOutline = true
                    isFocusable = true
                    background = presentation.surface(false, 12)
                    // Picking another image resets the game list scroll and updates only the
                    // viewer instead of rebuilding the page.
                    setOnClickListener {
                        if (item.id != selected && !animatingPair && !coordinator.current().busy) {
                            hideKeyboard()
                            resetGameScroll()
                            selected = item.id
                            updatePairViewer(requireNotNull(state.batch), currentPairItem(requireNotNull(state.batch)))
                            keyboardFocus(tag.toString())
                        }
                    }
                }
            }.apply {
                // The foreground is rebuilt only when the selection changes or none exists yet: a
                // focus ring of 3 dp, plus a 2 dp ring when selected.
                val selectedChanged = isSelected != (item.id == activeId)
                isSelected = item.id == activeId
                if (selectedChanged || foreground == null) {
                    foreground = StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_focused), ring(3))
                        if (isSelected) addState(intArrayOf(), ring(2))
                    }
                }
                // Description and tooltip are only set again when the first name changed.
                if (tooltipText != item.names.first()) {
                    contentDescription = string(R.string.cb_choose_image, item.names.first())
                    tooltipText = item.names.first()
                }
                // Items in the rail are expected to have a path; loadImage returns early when the
                // view already shows this key.
                loadImage(this, requireNotNull(item.path), 160)
            }
            view
        }
        reconcile(column, rows, c.dp(56))
        // After layout, scrolls the rail so the selected thumbnail is centred: top 300, viewport
        // 400 and height 112 give 300 − 144 = 156, and results below 0 are clamped.
        rows.firstOrNull { it.isSelected }?.let { selectedThumb ->
            scroll.post {
                if (!disposed && selectedThumb.parent == column) {
                    // Skipped if the panel was dismissed or the thumbnail left this column before
                    // the post ran.
                    scroll.scrollTo(0, (selectedThumb.top - (scroll.height - selectedThumb.height) / 2).coerceAtLeast(0))
                }
            }
        }
        return scroll
    }

    private fun ring(width: Int) = GradientDrawable().apply {
        setColor(Color.TRANSPARENT)
        cornerRadius = c.dp(12).toFloat()
        setStroke(c.dp(width), c.colors.text)
    }

    /**
     * The preview card is created once and reused. When the item differs from the one shown, the
     * image is cleared, its spinner shown again and the 1024 px version requested.
     */
    private fun updatePairViewer(task: LocalCoverBatch, current: LocalCoverItem?) {
        val page = pairPage ?: return
        val viewer = page.viewer
        // With no current item the preview is detached from the viewer.
        current?.let { item ->
            val stable = pairPreview ?: preview(item).also {
                pairPreview = it
                pairPreviewItem = item
            }
            stable.alpha = 1f
            val card = stable as ViewGroup
            (card.getChildAt(0) as ImageView).apply {
                alpha = 1f
                if (pairPreviewItem != item) {
                    pairPreviewItem = item
                    contentDescription = item.names.first()
                    setImageDrawable(null)
                    for (index in 0 until card.childCount) {
                        (card.getChildAt(index) as? ProgressBar)?.visibility = View.VISIBLE
                    }
                    loadImage(this, requireNotNull(item.path), 1024)
                }
            }
            if (card.parent != viewer) {
                detach(stable)
                viewer.addView(stable, LinearLayout.LayoutParams(0, -1, 1f))
            }
        } ?: pairPreview?.let(::detach)
        // The rail is shown only on the pending side when more than one image is unmatched; it is
        // inserted at index 0, left of the preview.
        if (!pairedGroup && current != null && task.unmatched.size > 1) {
            val rail = thumbnails(task.unmatched, current.id)
            if (rail.parent != viewer) {
                detach(rail)
                viewer.addView(rail, 0, LinearLayout.LayoutParams(c.dp(56), -1).apply { marginEnd = c.dp(8) })
            }
        } else thumbnailScroll?.let(::detach)
    }

    /**
     * Patches the existing pairing page and returns true, or returns false to request a full
     * rebuild. A rebuild is needed on a new batch, width, group or target list, on any problem or
     * batch error, when nothing is left to pair or review, and when an unmatched item carries a
     * target reason, whose message only a rebuild shows.
     */
    private fun refreshPairPage(task: LocalCoverBatch, next: LocalCoverBatchViewState): Boolean {
        val page = pairPage ?: return false
        val current = currentPairItem(task)
        if (page.taskId != task.id || page.width != widthDp || page.paired != pairedGroup ||
            page.targets != next.targets ||
            next.problem != LocalCoverReason.NONE ||
            task.error != LocalCoverReason.NONE ||
            task.unmatched.isEmpty() && task.manualPairs.isEmpty() ||
            task.unmatched.any {
                it.reason in setOf(
                    LocalCoverReason.TARGET_CHANGED,
                    LocalCoverReason.TARGET_REMOVED,
                    LocalCoverReason.TARGET_COVERED,
                )
            }
        ) {
            return false
        }
        detach(finish)
        detach(tools)
        tools.removeAllViews()
        restoreTaskHeader()
        // Tabs are recreated, so the toolbar stage and pairControls are cleared; renderGames adds
        // the row controls back.
        page.toolbar.removeAllViews()
        pairControls.clear()
        prepareToolbar(task, next, string(R.string.cb_pair_title))?.let {
            page.toolbar.addView(it, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = c.dp(8) })
        }
        updatePairViewer(task, current)
        renderGames()
        return true
    }

    /**
     * Focused rows get a 3 dp outline, pressed rows the pressed colour and other rows a 2 dp
     * outline, so a reviewed pair stays marked in every state.
     */
    private fun selectedSurface(radius: Int) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(radius, stroke = true))
        addState(
            intArrayOf(android.R.attr.state_pressed),
            shape(radius, stroke = false, surface = NeutralUiTheme.pressed(dark)),
        )
        addState(intArrayOf(), shape(radius))
    }

    /**
     * The outline is drawn in every case: 3 dp with stroke, 2 dp otherwise.
     */
    private fun shape(radius: Int, stroke: Boolean = false, surface: Int = c.colors.surface) = GradientDrawable().apply {
        setColor(surface)
        cornerRadius = c.dp(radius).toFloat()
        setStroke(c.dp(if (stroke) 3 else 2), c.colors.text)
    }

    /**
     * The image must stay the first child: playPairMotion and updatePairViewer read it by index.
     * The spinner second child stays visible until deliverImage hides it.
     */
    private fun preview(item: LocalCoverItem) = FrameLayout(activity).apply {
        tag = "cover.batch.preview"
        background = presentation.surface(false, 16)
        clipToOutline = true
        setPadding(c.dp(6), c.dp(6), c.dp(6), c.dp(6))
        val image = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = item.names.first()
            loadImage(this, requireNotNull(item.path), 1024)
        }
        addView(image, FrameLayout.LayoutParams(-1, -1))
        addView(loading(), FrameLayout.LayoutParams(c.dp(24), c.dp(24), Gravity.CENTER))
    }

    private fun allGameCells() = pairControls.toList()

    /**
     * The minimum width fits the label plus 24 dp, but never less than 48 dp. The button joins
     * pairControls, so it is disabled together with the rest while busy or animating.
     */
    private fun rowAction(text: String, description: String, tag: String, action: () -> Unit): Button =
        presentation.compact(c.actionButton(text) { action() }, false, 0).apply {
            this.tag = tag
            contentDescription = description
            includeFontPadding = false
            isSingleLine = true
            setPadding(c.dp(12), c.dp(4), c.dp(12), c.dp(4))
            minimumWidth = max(
                c.dp(48),
                ceil(paint.measureText(text)).toInt() + c.dp(24),
            )
            isEnabled = !state.busy && !animatingPair
            pairControls += this
        }

    /**
     * With a non-empty version label the caption joins title and version through a format string;
     * otherwise it is the game label alone.
     */
    private fun gameCaption(game: LocalCoverTarget) = versionLabels[game.id]?.takeIf(String::isNotEmpty)
        ?.let { version -> string(R.string.cb_title_summary, game.label, version) }
        ?: game.label

    /**
     * Styles from the last occurrence of the version label to the end of the text, so it expects
     * the version at the end of the caption; if it is not found, the text stays plain.
     */
    private fun gameText(game: LocalCoverTarget) = label(gameCaption(game), UiTextRole.BODY).apply {
        tag = "cover.label.${game.id}"
        val version = versionLabels[game.id]?.takeIf(String::isNotEmpty) ?: return@apply
        val start = text.toString().lastIndexOf(version).takeIf { it >= 0 } ?: return@apply
        text = SpannableString(text).apply {
            setSpan(ForegroundColorSpan(c.colors.secondary), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The version suffix is shown in the caption size.
            setSpan(
                AbsoluteSizeSpan(c.sp(UiTextRole.CAPTION.sp).toInt()),
                start,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    /**
     * Compared by game and item in renderGames to decide whether an existing row view can be
     * reused.
     */
    private data class GameRow(val game: LocalCoverTarget, val item: LocalCoverItem?, val view: View)

    /**
     * Selecting the row only changes which pair the viewer shows. Unpairing records undoImage and
     * restoreGame before calling the coordinator, so a later snapshot can reselect the image and
     * scroll to its game.
     */
    private fun createPairedRow(item: LocalCoverItem): View {
        val game = requireNotNull(item.target)
        return LinearLayout(activity).apply {
            tag = "cover.pair.${item.id}"
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = c.dp(56)
            setPadding(c.dp(8), c.dp(4), c.dp(4), c.dp(4))
            isFocusable = true
            isClickable = true
            isSelected = reviewed == item.id
            isEnabled = !state.busy && !animatingPair
            contentDescription = string(R.string.cb_preview_game, gameCaption(game))
            background = if (isSelected) selectedSurface(12) else presentation.surface(false, 12)
            UiFeedback.configure(this)
            setOnClickListener {
                if (coordinator.current().busy || animatingPair) return@setOnClickListener
                reviewed = item.id
                updatePairViewer(requireNotNull(state.batch), currentPairItem(requireNotNull(state.batch)))
                updateReviewedRows()
                keyboardFocus(tag.toString())
            }
            pairControls += this
            addView(
                ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    clipToOutline = true
                    background = presentation.surface(false, 8)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    item.path?.let { loadImage(this, it, 160) }
                },
                LinearLayout.LayoutParams(c.dp(48), c.dp(48)),
            )
            addView(
                gameText(game),
                LinearLayout.LayoutParams(0, -2, 1f).apply {
                    marginStart = c.dp(12)
                    marginEnd = c.dp(8)
                },
            )
            addView(
                rowAction(
                    string(R.string.cb_unmatch),
                    string(R.string.cb_unmatch_game, gameCaption(game)),
                    "cover.unpair.${item.id}",
                ) {
                    if (coordinator.current().busy || animatingPair) return@rowAction
                    hideKeyboard()
                    undoImage = item.id
                    restoreGame = game.id
                    coordinator.unpair(item.id)
                },
                LinearLayout.LayoutParams(-2, -2),
            )
        }
    }

    /**
     * The tag "cover.game.<id>" is also how the pairing animation finds its target and how the
     * scroll restore finds its anchor. Matching needs a selected image and an idle coordinator.
     */
    private fun createPendingRow(game: LocalCoverTarget) = LinearLayout(activity).apply {
        tag = "cover.game.${game.id}"
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = c.dp(48)
        setPadding(c.dp(12), c.dp(4), c.dp(4), c.dp(4))
        addView(
            gameText(game),
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = c.dp(8) },
        )
        addView(
            rowAction(
                string(R.string.cb_match),
                string(R.string.cb_choose_game, gameCaption(game)),
                "cover.match.${game.id}",
            ) {
                if (selected == null || coordinator.current().busy || animatingPair) return@rowAction
                hideKeyboard()
                coordinator.pair(requireNotNull(selected), game.id)
            }.apply { isEnabled = isEnabled && selected != null },
            LinearLayout.LayoutParams(-2, -2),
        )
    }

    /**
     * Only the paired group marks a reviewed row; backgrounds change only for rows whose selection
     * changed.
     */
    private fun updateReviewedRows() {
        if (!pairedGroup) return
        gameRows.values.forEach { row ->
            val current = row.item?.id == reviewed
            if (row.view.isSelected != current) {
                row.view.isSelected = current
                row.view.background = if (current) selectedSurface(12) else presentation.surface(false, 12)
            }
        }
    }

    /**
     * Builds the row list for the group shown, reusing cached views whose game and item are
     * unchanged, then reconciles the grid, refreshes pairControls and posts a scroll restore.
     */
    private fun renderGames() {
        val grid = gamesGrid ?: return
        val task = state.batch ?: return
        val games = availableGames(task)
        val paired = task.manualPairs
        val rows = mutableMapOf<String, GameRow>()
        if (pairedGroup) {
            paired.forEach { item ->
                val game = requireNotNull(item.target)
                // In the paired group each manual pair must carry its target; a pair without one
                // throws here.
                val key = "cover.pair.${item.id}"
                rows[key] = gameRows[key]?.takeIf { it.game == game && it.item == item }
                    ?: GameRow(game, item, createPairedRow(item))
            }
        } else {
            // In the pending group only games still free to receive a cover get a row.
            games.forEach { game ->
                val key = "cover.game.${game.id}"
                rows[key] = gameRows[key]?.takeIf { it.game == game && it.item == null }
                    ?: GameRow(game, null, createPendingRow(game))
            }
        }
        gameRows = rows
        val cells = rows.values.map { it.view }.toMutableList()
        // An empty group shows a message instead; on the pending side a hint is added when no game
        // is available at all.
        if (cells.isEmpty()) {
            val message = if (pairedGroup) R.string.cb_no_pairs else R.string.cb_no_games
            val view = c.column(8).apply {
                gravity = Gravity.CENTER
                setPadding(c.dp(12), c.dp(16), c.dp(12), c.dp(16))
                addView(label(string(message), UiTextRole.BODY))
                if (!pairedGroup && games.isEmpty()) {
                    addView(
                        label(
                            string(
                                R.string.cb_no_targets_hint,
                            ),
                            UiTextRole.CAPTION,
                        ).apply {
                            setTextColor(c.colors.secondary)
                        },
                    )
                }
            }
            cells += view
        }
        reconcile(grid, cells)
        // Row controls from the previous pass are removed by tag prefix; the group tabs stay
        // registered.
        pairControls.removeAll { row ->
            row.tag?.toString()?.let {
                it.startsWith("cover.match.") ||
                    it.startsWith("cover.unpair.") || it.startsWith("cover.pair.")
            } == true
        }
        rows.values.forEach { row ->
            (row.view as ViewGroup).apply {
                if (pairedGroup) pairControls += this
                pairControls += getChildAt(childCount - 1)
                isEnabled = !state.busy && !animatingPair
                // Each row's last child is its action button; on the pending side matching also
                // needs a selected image.
                getChildAt(childCount - 1).isEnabled = isEnabled && (pairedGroup || selected != null)
            }
        }
        updateReviewedRows()
        // Posted so the scroll happens after layout. An undo scrolls to the restored game's row on
        // the pending side; otherwise the saved offset is used. restoreGame is consumed only on
        // the pending side.
        gameScroll?.let { scroll ->
            scroll.post {
                if (!disposed && gamesGrid == grid) {
                    val stableKey = restoreGame?.takeUnless { pairedGroup }
                    val anchor = stableKey?.let { grid.findViewWithTag<View>("cover.game.$it") }
                    scroll.scrollTo(0, anchor?.top ?: gameY)
                    if (!pairedGroup) restoreGame = null
                }
            }
        }
    }

    private fun loading() = ProgressBar(activity, null, android.R.attr.progressBarStyleSmall).apply {
        indeterminateTintList = ColorStateList.valueOf(c.colors.secondary)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Spinners next to the view are hidden even when the bitmap is null, so a failed decode does
     * not leave a spinner running.
     */
    private fun deliverImage(view: ImageView, image: Bitmap?) {
        image?.let(view::setImageBitmap)
        (view.parent as? ViewGroup)?.let { parent ->
            for (index in 0 until parent.childCount) {
                (parent.getChildAt(index) as? ProgressBar)?.visibility = View.GONE
            }
        }
    }

    /**
     * The key combines path and edge, so the same file at 160 and at 1024 px is cached separately;
     * sizes above 160 are flagged to the queue for preference.
     */
    private fun loadImage(view: ImageView, path: String, edge: Int) {
        val key = listOf(path, edge.toString()).joinToString("|")
        if (edge > 160) imageWorker.prefer(key)
        // Returns early when the view already shows this exact key, avoiding a flicker on every
        // reuse.
        if (view.getTag(R.id.cover_image_request) == key && view.drawable != null) return
        view.setTag(R.id.cover_image_request, key)
        // On a cache hit the bitmap is set at once; the spinner is hidden in a post because the
        // view may not have a parent yet, as in preview(), which loads before adding the image.
        cache.get(key)?.let { bitmap ->
            view.setImageBitmap(bitmap)
            view.post { deliverImage(view, bitmap) }
            return
        }
        // A decode for this key is already queued, so the view is added to its waiters once.
        val waiting = imageRequests[key]
        if (waiting != null) {
            if (waiting.none { it.get() === view }) waiting += WeakReference(view)
            return
        }
        val requests = mutableListOf(WeakReference(view))
        imageRequests[key] = requests
        imageWorker.execute(
            key,
            edge > 160,
            {
                // A callback handed to the queue alongside the job; on the UI thread it drops this
                // key's waiter list if it is still the one registered here.
                activity.runOnUiThread {
                    if (imageRequests[key] === requests) imageRequests.remove(key)
                }
            },
        ) {
            val bitmap = runCatching {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                var sample = 1
                // Doubles the sample size until both sides fit the edge: 4000x3000 at 1024 goes
                // 4000, 2000, 1000, giving sample 4 and a 1000x750 decode. If the bounds decode
                // fails the dimensions are negative, the sample stays 1 and the full decode
                // decides.
                while (bounds.outWidth / sample > edge || bounds.outHeight / sample > edge) {
                    sample *= 2
                }
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                BitmapFactory.decodeFile(path, options)?.let { decoded ->
                    val orientation = runCatching {
                        ExifInterface(path).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL,
                        )
                    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                    val matrix = Matrix().apply {
                        when (orientation) {
                            ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                                setScale(-1f, 1f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                            ExifInterface.ORIENTATION_TRANSPOSE -> {
                                setRotate(90f)
                                postScale(-1f, 1f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                            ExifInterface.ORIENTATION_TRANSVERSE -> {
                                setRotate(270f)
                                postScale(-1f, 1f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
                        }
                    }
                    // Only a non-identity orientation costs a second bitmap; the transformed copy
                    // is filtered, and the original is recycled once a new bitmap exists.
                    if (matrix.isIdentity) {
                        decoded
                    } else {
                        Bitmap.createBitmap(
                            decoded,
                            0,
                            0,
                            decoded.width,
                            decoded.height,
                            matrix,
                            true,
                        ).also { oriented ->
                            if (oriented !== decoded) decoded.recycle()
                        }
                    }
                }
            }.getOrNull()
            // Back on the UI thread, only the waiter list still registered for this key receives
            // the result.
            activity.runOnUiThread {
                val waitingViews = if (imageRequests[key] === requests) {
                    imageRequests.remove(key).orEmpty()
                } else {
                    emptyList()
                }
                // After dismiss the bitmap is recycled rather than cached.
                if (disposed) {
                    bitmap?.recycle()
                    return@runOnUiThread
                }
                // Only non-null bitmaps are cached; failures still reach the waiting views, so
                // their spinners are hidden.
                bitmap?.let { cache.put(key, it) }
                // A view whose request tag changed since it asked now waits for another image and
                // is skipped.
                waitingViews.mapNotNull(WeakReference<ImageView>::get)
                    .filter { it.getTag(R.id.cover_image_request) == key }
                    .forEach { deliverImage(it, bitmap) }
            }
        }
    }

    /**
     * What the pairing page was built for; refreshPairPage compares these fields, and viewer and
     * toolbar are the containers it patches.
     */
    private data class PairPage(
        val taskId: String,
        val width: Int,
        val paired: Boolean,
        val targets: List<LocalCoverTarget>,
        val viewer: LinearLayout,
        val toolbar: LinearLayout,
    )

}
