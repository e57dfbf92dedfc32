/*
 * Runs the save and load screens shown inside the pause panel. Each `render` rebuilds the whole
 * panel from a few fields: `active`, `saving`, `selectedSlot`, `message`, `readingMessage` and
 * `activeSaveRequestId`. `open` always calls `leave` first, so every screen starts from reset
 * state. `saveSelected` gives each save a request id, and its result is handled on the main thread
 * only if that id is still current. `leave`, `back` and the result callbacks change the same
 * fields, so a save result can show up after the user has left the screen.
 */
package com.melravia.app.ui

import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import com.melravia.app.R
import com.melravia.app.SaveTimeDisplay

internal class RuntimePauseStorage(
    private val ui: PocketUiControls,
    private val layer: PocketTaskLayer,
    private val actions: PauseStorageActions,
    private val root: () -> Unit,
) {
    private val presentation = RuntimePresentation(ui)
    private val mainHandler = Handler(Looper.getMainLooper())
    var active = false
        private set
    /**
     * Slots 1 to 3 are manual saves; 0 stands for the auto save and is only offered on the load
     * screen.
     */
    private var selectedSlot: Int? = null
    /**
     * Non-null only while a save is in flight; that also disables rows, buttons and the panel's
     * close control.
     */
    private var activeSaveRequestId: Int? = null
    private lateinit var contentInRender: LinearLayout
    /**
     * Grows on every save and every `leave`, so stale callbacks and delayed message clears no
     * longer match.
     */
    private var nextSaveRequestId = 0
    private var saving = true
    private var message = ""
    private var readingMessage: String? = null
    /**
     * Replaced on every `render`, so `status` always writes to the label currently on screen.
     */
    private var notice: TextView = ui.error()
    private var scroll: ScrollView? = null

    private fun tr(id: Int, vararg args: Any): String = presentation.text(id, *args)

    fun leave() {
        activeSaveRequestId = null
        // Bumping the counter and clearing the active id cancels any pending save result and its
        // delayed message clear.
        nextSaveRequestId += 1
        active = false
        message = ""
        readingMessage = null
        layer.setExtraPauseHeightDp(0)
        layer.close.isEnabled = true
        layer.panel.requestLayout()
    }

    fun open(saveMode: Boolean = true) {
        leave()
        active = true
        saving = saveMode
        // On the load screen this is only a first guess; `render` resets it if that slot is no
        // longer loadable.
        selectedSlot = if (saveMode) actions.selectedPosition() else firstReadableSlot()
        message = ""
        render()
    }

    fun back() {
        // Leaving during a save is refused, so the result callback still finds the screen active.
        if (activeSaveRequestId != null) {
            status(tr(R.string.pause_saving_please_wait))
            return
        }
        leave()
        root()
    }
    fun status(value: String) {
        message = value
        if (active) {
            notice.text = value
            // The error colour is chosen by matching the failure text; any other message uses the
            // secondary colour.
            notice.setTextColor(if (value == tr(R.string.pause_could_not_save_try_again_54ac3b)) ui.colors.error else ui.colors.secondary)
            notice.isVisible = value.isNotBlank()
        }
    }

    fun reading(value: String?) {
        readingMessage = value
        // The reading message only appears on the load screen, so only that screen rebuilds when
        // it changes.
        if (active && !saving) render()
    }

    fun refresh() {
        if (!active) return
        // A rebuild replaces every view, so the scroll offset and the focused view's tag are saved
        // first.
        val y = scroll?.scrollY ?: 0
        val focusedTag = layer.dialog.currentFocus?.tag
        render()
        // Posting waits until the new views are laid out; focus is restored by tag, and only
        // outside touch mode.
        scroll?.post {
            scroll?.scrollTo(0, y)
            if (focusedTag != null && !layer.panel.isInTouchMode) {
                layer.panel.findViewWithTag<View>(focusedTag)?.requestFocus()
            }
        }
    }

    // The auto save comes first; otherwise the lowest occupied manual slot.
    private fun firstReadableSlot(): Int? {
        if (actions.autoSaveTimestamp() != null) return 0
        return actions.slots().asSequence().filter { it.slot > 0 && it.occupied }.minOfOrNull { it.slot }
    }

    private fun snapshotTitle(timestamp: Long, originalName: String): String {
        val date = SaveTimeDisplay.format(timestamp)
        // Uses the formatted date first, then the stored name, then a generic snapshot title.
        return date.ifBlank { originalName.ifBlank { tr(R.string.save_snapshot_name) } }
    }

    private fun button(label: String, id: String, enabled: Boolean = true, primary: Boolean = false, action: () -> Unit): Button =
        ui.actionButton(label, primary, action).apply {
            tag = "pause.$id"
            isEnabled = enabled
        }

    private fun choice(label: String, id: String, selected: Boolean, enabled: Boolean = true, action: () -> Unit): RadioButton =
        ui.radioOption(label, selected, 56).apply {
            tag = "pause.$id"
            background = SettingsPresentation(ui).surface()
            isEnabled = enabled
            // After the action changes state, `refresh` rebuilds the list so the new selection
            // shows.
            setOnClickListener { if (isEnabled) {
                action()
                refresh()
            } }
        }

    private fun datedRow(title: String, date: String, slot: Int, selected: Boolean, enabled: Boolean) {
        // Second line is drawn smaller and in the secondary colour.
        val label = SpannableStringBuilder(title).append("\n").append(date).apply {
            // The smaller, secondary-coloured span starts just after the newline; for a
            // 6-character title it runs from index 7 to the end.
            val secondary = title.length + 1
            setSpan(RelativeSizeSpan(UiTextRole.CAPTION.sp / UiTextRole.LABEL.sp), secondary, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(ui.colors.secondary), secondary, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val row = choice(label.toString(), "slot.$slot", selected, enabled) {
            if (saving) {
                // An exception counts as failure; the selection moves only if `selectPosition`
                // reports success.
                val saved = runCatching { actions.selectPosition(slot) }.getOrDefault(false)
                if (!saved) message = tr(R.string.pause_could_not_save_try_again_54ac3b) else selectedSlot = slot
            } else {
                selectedSlot = slot
            }
        }
        // `choice` was given plain text, so the styled label is put back here to keep its spans.
        row.text = label
        row.minLines = 2
        row.maxLines = Int.MAX_VALUE
        row.ellipsize = null
        row.setPaddingRelative(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
        row.gravity = Gravity.CENTER_VERTICAL
        ui.add(contentInRender, row)
    }

    private fun savePositionRow(slot: Int, subtitle: String, enabled: Boolean) {
        val title = tr(R.string.save_position_value, slot)
        datedRow(title, subtitle, slot, selectedSlot == slot, enabled)
    }

    private fun render() {
        if (!active) return
        // The panel gets 24 dp of extra height while this screen is open; `leave` sets it back to
        // 0.
        layer.setExtraPauseHeightDp(24)
        layer.panel.requestLayout()
        val column = ui.column(16)
        contentInRender = column
        val actionColumn = ui.column(8)
        notice = ui.error().apply {
            setTextColor(if (message == tr(R.string.pause_could_not_save_try_again_54ac3b)) ui.colors.error else ui.colors.secondary)
            text = message.ifBlank { readingMessage.orEmpty() }
            isVisible = text.isNotBlank()
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            ui.add(actionColumn, this, 0)
        }
        val saveInFlight = activeSaveRequestId != null
        if (saving) {
            // The save screen always lists slots 1 to 3; empty or missing slots show the
            // empty-snapshot text.
            val summaries = actions.slots().associateBy { it.slot }
            for (slot in 1..3) {
                val summary = summaries[slot]?.takeIf { it.occupied }
                savePositionRow(
                    slot,
                    summary?.let { snapshotTitle(it.timestamp, it.originalName) } ?: tr(R.string.save_import_snapshot_empty),
                    enabled = !saveInFlight,
                )
            }
            ui.add(actionColumn, presentation.actions(
                button(tr(R.string.ui_save), "slot.save", !saveInFlight && selectedSlot in 1..3, true) { selectedSlot?.let { saveSelected(it) } },
            ), 8)
            if (saveInFlight) {
                ui.add(actionColumn, ui.text(tr(R.string.pause_saving), UiTextRole.CAPTION), 8)
            }
        } else {
            val auto = actions.autoSaveTimestamp()
            val slots = actions.slots().filter { it.slot > 0 && it.occupied }
            val options = buildList {
                if (auto != null) add(0)
                addAll(slots.map { it.slot }.sorted())
            }
            // With an auto save and occupied slots 3 and 1, the options are [0, 1, 3]; a selection
            // of 2 then falls back to 0.
            if (selectedSlot !in options) selectedSlot = options.firstOrNull()
            // With no auto save and no occupied slots, a notice is shown and the load button stays
            // disabled.
            if (options.isEmpty()) ui.add(column, ui.text(tr(R.string.pause_no_saved_progress)))
            auto?.let {
                datedRow(
                    snapshotTitle(it, actions.autoSaveName()),
                    tr(R.string.save_position_auto),
                    0,
                    selectedSlot == 0,
                    enabled = !saveInFlight,
                )
            }
            actions.slots().filter { it.slot > 0 && it.occupied }.sortedBy { it.slot }.forEach { summary ->
                datedRow(
                    snapshotTitle(summary.timestamp, summary.originalName),
                    tr(R.string.save_position_value, summary.slot),
                    summary.slot,
                    selectedSlot == summary.slot,
                    enabled = !saveInFlight,
                )
            }
            ui.add(actionColumn, presentation.actions(
                button(tr(R.string.pause_load_selected_save), "slot.load", !saveInFlight && selectedSlot in options, true) {
                    selectedSlot?.let { if (it == 0) actions.loadAuto() else actions.load(it) }
                },
            ), 8)
        }
        scroll = layer.scroll(column)
        val title = if (saving) tr(R.string.pause_save_progress) else tr(R.string.pause_load_progress)
        layer.setContent(title, scroll!!, actionColumn, true)
        // The close control stays disabled for as long as a save request is outstanding.
        layer.close.isEnabled = !saveInFlight
    }

    private fun saveSelected(slot: Int) {
        if (!active || activeSaveRequestId != null) return
        // If the counter is 4, this request gets id 5, and only a callback carrying 5 is acted on.
        val requestId = nextSaveRequestId + 1
        nextSaveRequestId = requestId
        activeSaveRequestId = requestId
        message = ""
        render()

        fun finish(succeeded: Boolean) {
            mainHandler.post {
                // Ignore results of requests that were cancelled or superseded.
                if (activeSaveRequestId != requestId) {
                    return@post
                }
                // Cleared before the `active` check, so a finished save no longer blocks `back`
                // even if the screen was closed.
                activeSaveRequestId = null
                if (!active) {
                    return@post
                }
                if (succeeded) {
                    val savedMessage = tr(R.string.pause_saved_to_manual_save_value, slot)
                    message = savedMessage
                    render()
                    mainHandler.postDelayed({
                        // The success message clears after 3 seconds, but only if no later save or
                        // `leave` has moved the counter and the message is unchanged.
                        if (active && nextSaveRequestId == requestId && message == savedMessage) {
                            message = ""
                            render()
                        }
                    }, 3_000)
                } else {
                    message = tr(R.string.pause_could_not_save_try_again_54ac3b)
                    render()
                }
            }
        }

        runCatching {
            // `finish` may be called from any thread; it always moves its work onto the main
            // looper.
            actions.save(slot, ::finish)
        }.onFailure {
            activeSaveRequestId = null
            message = tr(R.string.pause_could_not_save_try_again_54ac3b)
            render()
        }
    }
}
