package com.melravia.app.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import com.melravia.app.APPROVED_CARTRIDGE_SHELL_COLORS
import com.melravia.app.CartridgeShellMaterial
import com.melravia.app.LibraryLinkedDetailLayout
import com.melravia.app.LinkedDetailLabels
import com.melravia.app.MimiThumbnail
import com.melravia.app.R
import com.melravia.app.UiFeedback
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText
import com.melravia.app.UiTheme
import com.melravia.app.AppSettingsStore

/**
 * The game detail panel that slides in beside the cartridge: name, cover, saves, shell colour and
 * material, and the start actions. It shows what bind hands it and reports every choice through
 * the callbacks, keyed by game id; the caller decides whether a choice still applies.
 */
internal class LibraryLinkedDetailPanel(
    private val context: Context,
    private var language: UiLanguage,
    private val onAction: (String, LinkedDetailAction) -> Unit,
    private val onTitle: (String, String) -> Unit,
    private val onSave: (String, Int) -> Unit,
    private val onColor: (String, Int) -> Unit,
    private val onMaterial: (String, CartridgeShellMaterial) -> Unit,
) {
    private var controls = PocketUiControls(context, UiPalette.forGlass(dark(AppSettingsStore(context).load().uiTheme)))
    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "detail.panel"
    }
    private val scroll = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(root, ViewGroup.LayoutParams(-1, -2))
    }
    val popup = PopupWindow(scroll, 1, 1, false).apply {
        setBackgroundDrawable(ColorDrawable(0))
        isClippingEnabled = false
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
    }
    private var content: LinkedDetailContent? = null
    private var editor = controls.field("", "")
    private val statuses = linkedMapOf<String, Pair<String, Boolean>>()
    private var statusGameId: String? = null
    private val coverBusy = mutableSetOf<String>()
    private var acceptsInput = false

    private fun dark(theme: UiTheme) = theme == UiTheme.DARK || theme == UiTheme.SYSTEM &&
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    private fun tr(id: Int) = UiResourceText.get(id, language)

    /** Places the panel in its bounds beside the anchor's right edge. */
    fun show(anchor: View) {
        if (anchor.width <= 0 || anchor.height <= 0 || anchor.windowToken == null) return
        val density = context.resources.displayMetrics.density
        val bounds = LibraryLinkedDetailLayout.panel(anchor.width.toFloat(), anchor.height.toFloat(), density)
        val location = IntArray(2).also(anchor::getLocationInWindow)
        val x = location[0] + bounds.left.toInt()
        val y = location[1] + bounds.top.toInt()
        if (popup.isShowing) {
            popup.update(x, y, bounds.width.toInt(), bounds.height.toInt())
        } else {
            popup.width = bounds.width.toInt()
            popup.height = bounds.height.toInt()
            popup.showAtLocation(anchor, Gravity.TOP or Gravity.START, x, y)
        }
    }

    fun close() {
        endEditing()
        if (popup.isShowing) popup.dismiss()
    }

    /** Slides the panel in from the right and fades it with the opening progress. */
    fun progress(progress: Float, open: Boolean) {
        val value = progress.coerceIn(0f, 1f)
        scroll.alpha = value
        scroll.translationX = (1f - value) * controls.dp(48)
        if (!open && value <= 0f) endEditing()
    }

    fun setAcceptsInput(accepts: Boolean) {
        acceptsInput = accepts
        scroll.descendantFocusability = if (accepts) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
        popup.isTouchable = accepts
        popup.isFocusable = accepts
        if (popup.isShowing) popup.update()
    }

    fun endEditing() {
        if (editor.hasFocus()) {
            context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(editor.windowToken, 0)
            editor.clearFocus()
        }
    }

    /**
     * Shows a game's content. A name being typed for the same game is kept unless restoreDefault
     * asks for the stored name again.
     */
    fun bind(content: LinkedDetailContent, restoreDefault: Boolean = false) {
        val typing = editor.hasFocus() && this.content?.gameId == content.gameId && !restoreDefault
        val typed = editor.text.toString()
        if (statusGameId != content.gameId) {
            statuses.clear()
            statusGameId = content.gameId
        }
        this.content = content
        render(if (typing) typed else content.title, typing)
    }

    /** Shows a message for the bound game under key; an error uses the error colour. */
    fun status(gameId: String, text: String, error: Boolean = false, key: String = "operation") {
        if (gameId != content?.gameId) return
        statuses[key] = text to error
        content?.let { render(editor.text.toString(), editor.hasFocus()) }
    }

    fun clearStatus(key: String) {
        if (statuses.remove(key) != null) content?.let { render(editor.text.toString(), editor.hasFocus()) }
    }

    /** While a cover import runs for a game its cover buttons are disabled. */
    fun coverImporting(gameId: String, busy: Boolean) {
        val changed = if (busy) coverBusy.add(gameId) else coverBusy.remove(gameId)
        if (changed && content?.gameId == gameId) render(editor.text.toString(), editor.hasFocus())
    }

    fun refreshSettings(language: UiLanguage, theme: UiTheme) {
        this.language = language
        controls = PocketUiControls(context, UiPalette.forGlass(dark(theme)))
        content?.let { render(it.title, false) }
    }

    private fun render(title: String, keepFocus: Boolean) {
        val content = content ?: return
        val gameId = content.gameId
        val c = controls
        if (keepFocus) editor.onFocusChangeListener = null
        root.removeAllViews()
        val padding = c.dp(24)
        root.setPadding(padding, padding, padding, padding)
        scroll.background = glassSurface(c, c.colors.glass)
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        editor = c.field(tr(R.string.ui_game_name), title).apply {
            tag = "detail.title"
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onTitle(gameId, text.toString())
                    endEditing()
                    true
                } else {
                    false
                }
            }
            setOnFocusChangeListener { _, focused ->
                if (!focused && text.toString() != content.title) onTitle(gameId, text.toString())
            }
        }
        header.addView(editor, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(
            c.closeButton(tr(R.string.ui_close_details)) { onAction(gameId, LinkedDetailAction.CLOSE) }.apply { tag = "detail.close" },
            LinearLayout.LayoutParams(c.dp(48), c.dp(48)).apply { marginStart = c.dp(8) },
        )
        root.addView(header, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (keepFocus) editor.post { editor.requestFocus(); editor.setSelection(editor.text.length) }
        if (LinkedDetailLabels.canRestoreTitle(content.title, content.defaultTitle) || content.hasCustomTitle) {
            c.add(root, c.actionButton(tr(R.string.ui_restore_original_name)) {
                onAction(gameId, LinkedDetailAction.RESET_TITLE)
            }.apply { tag = "detail.title.reset" }, 8)
        }
        c.add(root, c.text(content.platform, UiTextRole.CAPTION).apply { setTextColor(c.colors.secondary) }, 8)
        if (content.missingRom) {
            c.add(root, c.text(tr(R.string.ui_original_file_missing), UiTextRole.CAPTION).apply { setTextColor(c.colors.error) }, 8)
        }

        val cover = RoundedCoverView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = tr(R.string.ui_current_cartridge_cover)
            MimiThumbnail.bind(this, content.cover, gameId, c.colors)
        }
        root.addView(cover, LinearLayout.LayoutParams(-1, c.dp(160)).apply { topMargin = c.dp(16) })
        val busy = gameId in coverBusy
        c.add(root, LibraryDetailActions(c).apply {
            addView(c.actionButton(tr(R.string.ui_upload_cover)) { onAction(gameId, LinkedDetailAction.UPLOAD_COVER) }.apply {
                tag = "detail.cover.upload"
                isEnabled = !busy
            })
            addView(c.actionButton(tr(R.string.ui_find_cover)) { onAction(gameId, LinkedDetailAction.DOWNLOAD_COVER) }.apply {
                tag = "detail.cover.find"
                isEnabled = !busy
            })
        }, 8)

        if (content.saves.isNotEmpty()) {
            c.add(root, c.text(tr(R.string.ui_saves), UiTextRole.SECTION), 24)
            val selected = content.saves.indexOfFirst { it.index == content.selectedSave }.coerceAtLeast(0)
            c.add(root, c.choices(
                content.saves.map { save -> if (save.subtitle.isBlank()) save.title else "${save.title}  ${save.subtitle}" },
                selected,
                { position -> content.saves[position].available.also { if (it) onSave(gameId, content.saves[position].index) } },
                {},
            ).apply {
                tag = "detail.saves"
                content.saves.forEachIndexed { position, save -> getChildAt(position).isEnabled = save.available }
            }, 8)
        }

        c.add(root, c.text(tr(R.string.ui_cartridge_color), UiTextRole.SECTION), 24)
        val swatches = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        APPROVED_CARTRIDGE_SHELL_COLORS.forEachIndexed { index, option ->
            val chosen = content.appearance.colorId == option.id
            swatches.addView(Button(context).apply {
                tag = "detail.color.$index"
                contentDescription = option.displayName
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(option.argb)
                    if (chosen) setStroke(c.dp(3), c.colors.text)
                }
                isSelected = chosen
                UiFeedback.configure(this)
                setOnClickListener { UiFeedback.perform(this) { onColor(gameId, index) } }
            }, LinearLayout.LayoutParams(c.dp(40), c.dp(40)).apply { if (index > 0) marginStart = c.dp(8) })
        }
        c.add(root, swatches, 8)

        c.add(root, c.text(tr(R.string.ui_cartridge_material), UiTextRole.SECTION), 24)
        val materials = CartridgeShellMaterial.entries
        c.add(root, c.choices(
            materials.map { LinkedDetailLabels.material(it, language) },
            materials.indexOf(content.appearance.material).coerceAtLeast(0),
            { position -> onMaterial(gameId, materials[position]); true },
            {},
        ).apply { tag = "detail.material" }, 8)

        statuses.values.forEach { (text, error) ->
            c.add(root, c.text(text, UiTextRole.CAPTION).apply {
                tag = "detail.status"
                setTextColor(if (error) c.colors.error else c.colors.secondary)
            }, 16)
        }

        c.add(root, LibraryDetailActions(c).apply {
            tag = "detail.actions"
            addView(c.actionButton(tr(R.string.ui_start_game), true) { onAction(gameId, LinkedDetailAction.START) }.apply {
                tag = "detail.start"
                isEnabled = !content.missingRom
            })
            addView(c.actionButton(tr(R.string.ui_start_from_beginning)) { onAction(gameId, LinkedDetailAction.RESTART) }.apply {
                tag = "detail.restart"
                isEnabled = !content.missingRom
            })
            addView(c.actionButton(tr(R.string.ui_remove_game)) { onAction(gameId, LinkedDetailAction.DELETE) }.apply {
                tag = "detail.delete"
            })
        }, 24)
        setAcceptsInput(acceptsInput)
    }
}
