/*
 * Drives one task layer through the pages of a batch game import: a name-handling choice, generic
 * message pages with rows and action buttons, a live progress view, and a list of import issues.
 * Each page is built by page() or nameChoice(), which set pageKey and the back and close callbacks
 * that the layer's handlers read when they fire. page() clears the cached progress views, so
 * progress() rebuilds its view only when they are null or the cancelling state flips, and
 * otherwise updates the bar and texts in place. Scroll offsets are read from the current
 * ScrollView and reapplied after a post, so they survive a rebuild.
 */
package com.melravia.app

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.melravia.app.ui.InformationTagGroup
import com.melravia.app.ui.LocalCoverGlyph
import com.melravia.app.ui.PocketTaskLayer
import com.melravia.app.ui.PocketUiControls
import com.melravia.app.ui.SettingsPresentation
import com.melravia.app.ui.TaskLayerKind
import com.melravia.app.ui.UiPalette
import com.melravia.app.ui.UiTextRole
import com.melravia.app.ui.importSourceEntry

class BatchImportDialog(
    private val activity: Activity,
    title: String = UiStrings.get(activity, R.string.ui_add_games)
) {
    private val preferences = AppSettingsStore(activity).load()
    private val language = preferences.language
    private fun tr(value: String) = ImportUiText.text(value, language)
    /**
     * Dark applies when the theme is DARK, or when it is SYSTEM and the night bits of the UI mode
     * are set; any other case uses the light palette.
     */
    private val dark = preferences.uiTheme == UiTheme.DARK ||
        (preferences.uiTheme == UiTheme.SYSTEM &&
            activity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES)
    private val c = PocketUiControls(activity, UiPalette.forGlass(dark))
    private val presentation = SettingsPresentation(c)
    private var backAction: (() -> Unit)? = null
    private var closeAction: (() -> Unit)? = null
    /**
     * Both lambdas read backAction and closeAction when they run, so each page's assignments take
     * effect without rebuilding the layer. Back falls back to the close callback when a page sets
     * no back action.
     */
    val layer = PocketTaskLayer(
        activity,
        c,
        TaskLayerKind.TASK,
        null,
        true,
        false,
        0,
        true,
        onBack = { (backAction ?: closeAction)?.invoke() },
        onClose = { closeAction?.invoke() }
    )
    private var scroll: ScrollView? = null
    private var progressBar: ProgressBar? = null
    private var progressLabel: TextView? = null
    private var progressCounts: TextView? = null
    /**
     * Records whether the current progress view was built for the cancelling phase; progress()
     * compares it with the incoming phase to decide on a rebuild.
     */
    private var stopping = false
    /**
     * nameChoice stores the raw title here, page() stores UiTextCatalog.pageIdentity of the title,
     * and issues() and page() compare it with a literal to detect the issues page.
     */
    var pageKey = ""
        private set

    init {
        layer.title.text = tr(title)
        layer.title.tag = "import.title"
        layer.panel.tag = "import.panel"
    }

    fun getWindow() = layer.dialog.window
    fun isShowing() = layer.dialog.isShowing
    fun show() = layer.show()
    fun dismiss() = layer.dismiss(false)
    fun scrollPosition(): Int = scroll?.scrollY ?: 0
    fun restoreScroll(y: Int) {
        // Posting defers the scroll until the new content is laid out, because ScrollView clamps
        // scrollTo to the child's current height. The lambda reads scroll when it runs, so it
        // targets whichever view is current then.
        scroll?.post { scroll?.scrollTo(0, y) }
    }

    fun nameChoice(
        initialLanguage: UiLanguage,
        cancel: () -> Unit,
        selected: (ImportNameChoice, Boolean) -> Unit
    ) {
        // Shared by both pages and the switch, so a toggle made on one page carries over and is
        // passed along with whichever choice is picked.
        var remember = false

        fun showPage(closeAction: () -> Unit, organize: Boolean) {
            val title = UiStrings.get(activity, if (organize) R.string.name_preference else R.string.name_import_choice)
            pageKey = title
            // On the organize page, back returns to the first page and keeps the same close
            // callback; on the first page, back behaves like cancel.
            backAction = if (organize) { { showPage(closeAction, false) } } else closeAction
            this.closeAction = closeAction
            val content = c.column(16)
            c.add(content, c.text(UiStrings.get(activity, if (organize) R.string.name_preference_help else R.string.name_choice_help), UiTextRole.CAPTION))
            // The initial language is offered first.
            val primary = if (organize) listOf(UiLanguage.CHINESE, UiLanguage.ENGLISH).sortedBy { it != initialLanguage }.map { language ->
                ImportTaskAction(
                    UiStrings.get(activity, if (language == UiLanguage.CHINESE) R.string.name_prefer_chinese else R.string.name_prefer_english)
                ) { selected(ImportNameChoice(ImportNameMode.ORGANIZE, language), remember) }
            } else listOf(
                ImportTaskAction(UiStrings.get(activity, R.string.name_keep)) {
                    // KEEP still carries initialLanguage, so the callback always receives a
                    // language.
                    selected(ImportNameChoice(ImportNameMode.KEEP, initialLanguage), remember)
                },
                ImportTaskAction(UiStrings.get(activity, R.string.name_organize)) { showPage(closeAction, true) }
            )
            val choices = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                isBaselineAligned = false
            }
            primary.forEachIndexed { index, action ->
                val button = c.actionButton(action.label, false, action.action)
                // On the first page, index 1 is the organize button, which gets the beta tag
                // appended to its label.
                if (!organize && index == 1) {
                    val beta = UiStrings.get(activity, R.string.information_tag_beta)
                    button.text = InformationTagGroup(c, listOf(beta))
                        .suffix(beta, action.label)
                }
                // Zero width with weight 1 splits the row evenly; every button after the first
                // gets a 12dp start gap.
                choices.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                    if (index > 0) marginStart = c.dp(12)
                })
            }
            c.add(content, choices)
            val rememberToggle = c.switch(
                UiStrings.get(activity, R.string.name_remember_today),
                remember,
                { remember = it; true },
                {}
            )
            scroll = layer.scroll(content)
            // The remember switch goes in the footer slot, so it stays visible while the choices
            // scroll.
            layer.setContent(title, scroll!!, rememberToggle, true, true)
            layer.defaultFocus()
        }

        showPage(cancel, false)
    }

    private fun actions(items: List<ImportTaskAction>) = object : LinearLayout(activity) {
        // Buttons sit side by side when they fit, otherwise they stack at full width.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // For example, with 300 px available, children 120 and 150 wide and 12 spacing, the
            // total is 282 and the row stays horizontal; with children 160 and 150 the total is
            // 322, so the buttons stack.
            val available = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
            val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            val spacing = c.dp(12)
            val widths = (0 until childCount).map { index ->
                getChildAt(index).apply { measure(unspecified, unspecified) }.measuredWidth
            }
            val vertical = widths.sum() + spacing * (childCount - 1).coerceAtLeast(0) > available
            orientation = if (vertical) VERTICAL else HORIZONTAL
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                val params = child.layoutParams as LayoutParams
                params.width = if (vertical) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
                params.topMargin = if (vertical && index > 0) spacing else 0
                params.marginStart = if (!vertical && index > 0) spacing else 0
                // marginStart was changed after the params were last resolved, so resolving again
                // maps it to a left or right margin before super measures.
                params.resolveLayoutDirection(layoutDirection)
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }.apply {
        gravity = Gravity.END
        // Sorting by primary puts false before true, so the primary action is added last (at the
        // end edge, or at the bottom when stacked); the stable sort keeps the other actions in
        // their given order.
        items.sortedBy { it.primary }.forEach { action ->
            val button = c.actionButton(tr(action.label), action.primary, action.action)
            // The untranslated label is compared with the cancel string to choose the tag.
            button.tag = if (action.label == UiStrings.get(activity, R.string.ui_cancel)) "cancel" else "import.action"
            addView(button, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    internal fun page(
        title: String,
        message: String,
        rows: List<ImportTaskRow> = emptyList(),
        buttons: List<ImportTaskAction> = emptyList(),
        back: (() -> Unit)? = null,
        close: (() -> Unit)? = null,
        resetScroll: Boolean = true
    ) {
        // More than two page buttons throws IllegalArgumentException.
        require(buttons.size <= 2)
        // The offset is read before the content is replaced, because the old ScrollView is
        // discarded below.
        val previousScroll = if (resetScroll) 0 else scrollPosition()
        pageKey = UiTextCatalog.pageIdentity(title, language)
        backAction = back
        closeAction = close
        // Nulling these forces the next progress() call to build its view again.
        progressBar = null
        progressLabel = null
        progressCounts = null
        layer.close.contentDescription = tr(UiStrings.get(activity, R.string.ui_close))
        layer.back.contentDescription = tr(UiStrings.get(activity, R.string.ui_back))
        val content = c.column(16)
        if (message.isNotBlank()) c.add(content, c.text(tr(message), UiTextRole.CAPTION).apply {
            setTextColor(c.colors.secondary)
        })
        // Builds a tappable row; an optional information tag is appended to the title.
        fun entry(row: ImportTaskRow): View = c.importSourceEntry(
            row.informationTag?.let {
                InformationTagGroup(c, listOf(it)).suffix(it, row.title)
            } ?: row.title,
            tr(row.detail),
            when (row.icon) {
                // FOLDER and COVER have their own icons, null gives no icon, and every other value
                // gets the file icon.
                ImportRowIcon.FOLDER -> R.drawable.icon_folder_open_outline
                ImportRowIcon.COVER -> R.drawable.icon_image_replace_outline
                null -> null
                else -> R.drawable.icon_file_outline
            },
            row.action
        ).apply { tag = "import.entry.${row.title}" }.also { entry ->
            if (row.icon == ImportRowIcon.COVER) {
                ((entry as ViewGroup).getChildAt(0) as ImageView).setImageDrawable(LocalCoverGlyph(c, "\uE3F4"))
            }
        }
        // Rows with an action or an icon become entries. Other rows become a label box with an
        // optional detail and inline buttons.
        rows.forEach { row ->
            if (row.action != null || row.icon != null) {
                c.add(content, entry(row))
                return@forEach
            }
            val box = c.column(8)
            c.add(box, c.text(row.title, UiTextRole.LABEL))
            // On the page whose key matches this literal, the detail goes through
            // ImportUiText.reason instead of tr.
            if (row.detail.isNotBlank()) c.add(box, c.text(
                if (pageKey == "导入异常") ImportUiText.reason(row.detail, language) else tr(row.detail),
                UiTextRole.CAPTION
            ).apply { setTextColor(c.colors.secondary) })
            if (row.buttons.isNotEmpty()) c.add(box, actions(row.buttons))
            c.add(content, box, 16)
        }
        scroll = layer.scroll(content)
        layer.setContent(
            tr(title),
            scroll!!,
            if (buttons.isEmpty()) null else actions(buttons),
            back != null,
            close != null
        )
        // With resetScroll set, previousScroll is 0, so the new page opens at the top.
        restoreScroll(previousScroll)
        // Default focus is moved only on the stop-importing confirmation page.
        if (title == UiStrings.get(activity, R.string.ui_stop_importing)) layer.defaultFocus()
    }

    fun progress(value: RomScanProgress, cancel: () -> Unit, sourceNotice: String? = null) {
        val cancelling = value.phase == RomScanPhase.CANCELLING
        if (progressBar == null || stopping != cancelling) {
            // The cancelling view gets no button, so the stop action cannot be pressed again while
            // stopping.
            page(
                UiStrings.get(activity, R.string.ui_importing_games),
                "",
                buttons = if (cancelling) emptyList() else listOf(ImportTaskAction(UiStrings.get(activity, R.string.ui_stop_import), action = cancel))
            )
            stopping = cancelling
            val content = c.column(16)
            progressLabel = c.text("").apply {
                tag = "import.progress.label"
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            progressCounts = c.text("", UiTextRole.CAPTION).apply {
                tag = "import.progress.counts"
                setTextColor(c.colors.secondary)
            }
            progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                tag = "import.progress"
                // The ids mark layer 0 as the track and layer 1 as the fill that ProgressBar clips
                // by level; the track uses the page colour and the fill uses the text colour.
                progressDrawable = LayerDrawable(arrayOf<Drawable>(progressTrack(c.colors.page), ClipDrawable(progressTrack(c.colors.text), Gravity.START, ClipDrawable.HORIZONTAL))).apply {
                    setId(0, android.R.id.background)
                    setId(1, android.R.id.progress)
                }
                indeterminateTintList = ColorStateList.valueOf(c.colors.text)
            }
            c.add(content, progressLabel!!)
            c.add(content, progressBar!!)
            c.add(content, progressCounts!!)
            // The height is set after the add, once the bar has layout params to change.
            progressBar!!.layoutParams.height = c.dp(8)
            scroll = layer.scroll(content)
            // Only the viewport is swapped, so the title and the stop button set by page() stay in
            // place.
            layer.viewport.removeAllViews()
            layer.viewport.addView(scroll)
        }
        // The bar shows real progress only while importing with a known total; every other phase
        // spins.
        val deterministic = value.phase == RomScanPhase.IMPORTING && value.total != null
        progressBar!!.isIndeterminate = !deterministic
        // A null or zero total becomes a max of 1. Progress is clamped into 0..max, so 7 processed
        // of 5 shows 5 and a negative count shows 0.
        progressBar!!.max = (value.total ?: 1).coerceAtLeast(1)
        progressBar!!.progress = value.processed.coerceIn(0, progressBar!!.max)
        // Counts the newlines in the label before it changes, for comparison after the update.
        val oldTextLayoutState = sequence {
            val text = progressLabel!!.text
            for (index in text.indices) if (text[index] == '\n') yield(Unit)
        }.count()
        progressLabel!!.text = when (value.phase) {
            RomScanPhase.ENUMERATING -> tr(UiStrings.get(activity, R.string.ui_finding_games))
            RomScanPhase.CANCELLING -> tr(UiStrings.get(activity, R.string.ui_stopping_added_games_are_kept))
            RomScanPhase.RECONCILING -> tr(UiStrings.get(activity, R.string.ui_updating_library))
            else -> if (deterministic) UiStrings.get(activity, R.string.ui_value_value_processed, value.processed, value.total) else tr(UiStrings.get(activity, R.string.ui_importing_games))
        }
        val details = if (deterministic) UiStrings.get(
            activity,
            R.string.ui_value_added_value_existing_value_failed,
            value.moved,
            value.duplicates,
            value.failures
        ) else ""
        // Compares against the previous counts text so an unchanged string does not trigger a
        // resize.
        val detailChanged = progressCounts!!.text.toString() != details
        progressCounts!!.text = details
        // Counts are hidden outside the determinate phase, where details is empty.
        progressCounts!!.visibility = if (deterministic) View.VISIBLE else View.GONE
        val newTextLayoutState = sequence {
            val text = progressLabel!!.text
            for (index in text.indices) if (text[index] == '\n') yield(Unit)
        }.count()
        // Skip the resize when neither the counts nor the label's line count changed.
        if (!detailChanged && oldTextLayoutState == newTextLayoutState && progressLabel!!.height != 0) return
        // A label height of 0 means it has not been laid out yet, so the first update after a
        // rebuild always refreshes the size.
        layer.refreshContentSize()
    }

    /**
     * Rounded 4dp shape used for both the track and the fill.
     */
    private fun progressTrack(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = c.dp(4).toFloat()
    }

    fun issues(events: List<FeedbackEvent>, recover: (FeedbackEvent) -> Unit, ignore: (String) -> Unit, ignoreAll: () -> Unit, close: () -> Unit) {
        // Keeps the current offset when the issues page is already showing, so handling one event
        // does not jump the list back to the top; otherwise it starts at 0.
        val position = if (pageKey == "导入异常") scrollPosition() else 0
        page(
            UiStrings.get(activity, R.string.ui_import_issues),
            UiStrings.get(activity, R.string.ui_value_pending, events.size),
            events.map { event ->
                val recoveryLabel = when (event.recovery) {
                    // RETRY_FILE, the two choose kinds and ADOPT_NAME get a recovery button; NONE
                    // leaves only Ignore.
                    FeedbackRecovery.RETRY_FILE -> UiStrings.get(activity, R.string.ui_retry)
                    FeedbackRecovery.CHOOSE_FILE, FeedbackRecovery.CHOOSE_FOLDER -> UiStrings.get(activity, R.string.ui_choose_again)
                    FeedbackRecovery.ADOPT_NAME -> UiStrings.get(activity, R.string.name_adopt)
                    FeedbackRecovery.NONE -> null
                }
                // The title comes from titleKey's resource when present. The recovery button is
                // primary, Ignore passes the event key, and Ignore all appears only when there is
                // more than one event.
                ImportTaskRow(event.titleKey?.let { UiResourceText.get(it, language) } ?: event.title, event.detail, kind = event.kind, buttons = listOfNotNull(
                    recoveryLabel?.let { ImportTaskAction(it, true) { recover(event) } },
                    ImportTaskAction(UiStrings.get(activity, R.string.ui_ignore)) { ignore(event.key) }
                ))
            },
            if (events.size > 1) listOf(ImportTaskAction(UiStrings.get(activity, R.string.ui_ignore_all), action = ignoreAll)) else emptyList(),
            close = close
        )
        // page() has already posted a scroll to 0; this post runs after it, so the saved offset
        // wins.
        restoreScroll(position)
    }
}
