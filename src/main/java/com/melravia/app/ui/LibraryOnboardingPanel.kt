/*
 * Runs a three-step onboarding panel inside a modal task layer: step 0 picks the interface
 * language and offers the privacy policy, skipping or starting; step 1 offers choosing a game file
 * or folder; step 2 picks touch controls or a controller beside a vibration guide. Every state
 * change (step, controller choice, language, privacy toggle) rebuilds the whole page through
 * render, which replaces the layer's content. move and back are the only ways between steps and
 * report through changed. The privacy policy is a flag shown over step 0, not a step of its own.
 */
package com.melravia.app.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import com.melravia.app.AppBranding
import com.melravia.app.AppSettingsStore
import com.melravia.app.R
import com.melravia.app.UiFeedback
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText
import kotlin.ranges.coerceIn

/**
 * The caller owns all callbacks: changed gets (step, useController) after each move or controller
 * toggle, chooseFile and chooseFolder run from the step 1 entries, and complete gets the
 * controller choice whenever the flow ends.
 */
internal class LibraryOnboardingPanel(
    private val activity: Activity,
    dark: Boolean,
    private var language: UiLanguage,
    initialStep: Int,
    initialController: Boolean,
    private val changed: (Int, Boolean) -> Unit,
    private val chooseFile: () -> Unit,
    private val chooseFolder: () -> Unit,
    private val complete: (Boolean) -> Unit,
    // The chosen language is stored, so the page re-rendered after the choice finds it selected.
    private val languageChanged: (UiLanguage) -> Unit = { chosen ->
        AppSettingsStore(activity).let { it.save(it.load().copy(language = chosen)) }
    },
) {
    // dark is read only here, so the palette is fixed for the panel's lifetime.
    val controls = PocketUiControls(activity, UiPalette.forGlass(dark))
    // Clamped so render's when always lands on a real page, e.g. 5 becomes 2 and -1 becomes 0.
    var step = initialStep.coerceIn(0, 2)
        private set
    var useController = initialController
        private set

    private fun tr(id: Int, vararg args: Any?) =
        UiResourceText.get(id, language, *args)

    // Shared key, so "Not now" on step 0 and "later" on step 2 both carry the tag
    // "onboarding.skip".
    private val skipActionId = "skip"
    // Kept in a field because render builds a new VibrationGuideView each time; each new view is
    // handed this same state object.
    private val vibrationGuideState = VibrationGuideState()
    // While true, render shows the policy instead of a step; step itself is left untouched.
    private var privacyVisible = false
    // Declared before init, so it exists when the first render fills it. Dismissal is routed to
    // back, so it steps backwards, and only ends the flow from step 0.
    val layer: PocketTaskLayer = PocketTaskLayer(
        activity,
        controls,
        TaskLayerKind.TASK,
        modal = true,
        onDismiss = { back() },
        blocksOutsideGesture = true,
        onCompleteDismiss = { complete(useController) },
    )

    init {
        render()
    }

    fun show(anchor: View) {
        layer.show(anchor)
    }

    fun dismiss() {
        layer.dismiss(false)
    }

    // Order matters: the privacy page closes first and keeps the current step, then step 0 ends
    // the flow, otherwise the panel goes back one step.
    fun back() {
        if (privacyVisible) {
            privacyVisible = false
            render()
            layer.defaultFocus()
        } else if (step == 0) complete(useController)
        else move(step - 1)
    }

    // step is set before render because render reads it. No clamping is done here, so callers must
    // pass 1 or 2. Focus is reset after the content is replaced.
    private fun move(next: Int) {
        step = next
        changed(next, useController)
        render()
        layer.defaultFocus()
    }

    // Keeps the buttons in one row when they fit, otherwise stacks them full width.
    private fun actions(): LinearLayout = object : LinearLayout(controls.context) {
        override fun onMeasure(w: Int, h: Int) {
            val maxWidth = (View.MeasureSpec.getSize(w) - paddingLeft - paddingRight)
                .coerceAtLeast(0)
            val auto = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val gap = controls.dp(12)
            val naturalWidth = (0 until childCount).sumOf { i ->
                val child = getChildAt(i)
                child.measure(auto, auto)
                child.measuredWidth
            } + gap * (childCount - 1).coerceAtLeast(0)
            orientation = if (naturalWidth <= maxWidth) HORIZONTAL else VERTICAL
            for (i in 0 until childCount) {
                (getChildAt(i).layoutParams as LinearLayout.LayoutParams).apply {
                    width = if (orientation == VERTICAL) ViewGroup.LayoutParams.MATCH_PARENT
                        else ViewGroup.LayoutParams.WRAP_CONTENT
                    topMargin = if (orientation == VERTICAL && i > 0) gap else 0
                    marginStart = if (orientation == HORIZONTAL && i > 0) gap else 0
                    // Resolves marginStart into a left or right margin for the current direction
                    // before super measures with the updated params.
                    resolveLayoutDirection(layoutDirection)
                }
            }
            super.onMeasure(w, h)
        }
    }.apply { gravity = Gravity.END }

    // Builds a fresh column and fresh views on every call. Only fields (step, useController,
    // language, privacyVisible, vibrationGuideState) survive a rebuild.
    private fun render(): Unit = controls.run {
        val page = column(16)
        // The early return skips the actions row. canBack is forced true so the policy page always
        // offers a way back.
        if (privacyVisible) {
            PrivacyPolicyView.appendTo(page, controls, language)
            layer.back.contentDescription = tr(R.string.onboarding_back)
            layer.close.contentDescription = tr(R.string.onboarding_finish_later)
            layer.setContent(tr(R.string.onboarding_privacy_policy),
                layer.scroll(page), canBack = true)
            return@run
        }
        // Created before the when so each branch can add its buttons; the when's value becomes the
        // page title.
        val actions = actions()
        val title = when (step) {
            0 -> {
                add(page, text(tr(R.string.onboarding_language), UiTextRole.LABEL))
                val languages = UiLanguage.entries
                val languageChoices = languages.map { it.label }
                // The selection comes from the stored settings, not from the language field.
                val selected = AppSettingsStore(activity).uiLanguage()
                // The selection handler saves through languageChanged and updates language. The
                // second callback then re-renders, so tr gives every label in the new language.
                choices(languageChoices, languages.indexOf(selected), { index ->
                    val selectedLanguage = languages[index]
                    languageChanged(selectedLanguage)
                    language = selectedLanguage
                    true
                }, {
                    render()
                    layer.defaultFocus()
                }).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // Relies on choices creating one child per label in list order. Children get
                    // equal weight with a 12dp gap from the second one on.
                    languages.forEachIndexed { index, language ->
                        val child = getChildAt(index)
                        child.tag = "onboarding.language.${language.languageTag}"
                        child.layoutParams = RadioGroup.LayoutParams(
                            0,
                            RadioGroup.LayoutParams.WRAP_CONTENT,
                            1f,
                        ).apply { marginStart = if (index > 0) controls.dp(12) else 0 }
                    }
                    add(page, this)
                }
                add(page, text(
                    tr(R.string.onboarding_use_game_files_you_own_or_are_authorized_to_use),
                    UiTextRole.CAPTION,
                ).apply { setTextColor(controls.colors.secondary) })
                renderAction(
                    actions,
                    tr(R.string.onboarding_privacy_policy),
                    "privacy",
                    false,
                ) {
                    privacyVisible = true
                    render()
                    layer.defaultFocus()
                }
                renderAction(
                    actions,
                    tr(R.string.onboarding_not_now),
                    skipActionId,
                    false,
                ) { complete(useController) }
                // The only primary action on step 0. Skip and the privacy button never change
                // step.
                renderAction(actions, tr(R.string.onboarding_get_started), "next", true) {
                    move(1)
                }
                tr(R.string.onboarding_welcome_to, AppBranding.displayName(activity))
            }
            // The file and folder entries only call the caller's callbacks and never move steps
            // themselves. "Add later" is the only button here and goes to step 2 without a choice.
            1 -> {
                renderEntry(page, tr(R.string.onboarding_choose_file),
                    tr(R.string.onboarding_gba_or_single_game_zip), "file",
                    R.drawable.icon_file_outline, chooseFile)
                renderEntry(page, tr(R.string.onboarding_choose_folder),
                    tr(R.string.onboarding_up_to_100_games), "folder",
                    R.drawable.icon_folder_open_outline, chooseFolder)
                renderAction(
                    actions,
                    tr(R.string.onboarding_add_later),
                    "next",
                    false,
                ) { move(2) }
                tr(R.string.onboarding_add_games)
            }
            else -> {
                // Index 1 means controller. changed is called with the current step so the caller
                // sees the toggle at once. The empty second callback means no re-render.
                choices(
                    listOf(
                        tr(R.string.onboarding_touch_controls),
                        tr(R.string.onboarding_controller),
                    ), if (useController) 1 else 0, { index ->
                        useController = index == 1
                        changed(step, useController)
                        true
                    }, { },
                ).apply {
                    orientation = LinearLayout.HORIZONTAL
                    getChildAt(0).tag = "onboarding.touch"
                    getChildAt(1).tag = "onboarding.controller"
                    for (index in 0 until childCount) {
                        getChildAt(index).layoutParams = RadioGroup.LayoutParams(
                            0,
                            RadioGroup.LayoutParams.WRAP_CONTENT,
                            1f,
                        ).apply { marginStart = if (index > 0) controls.dp(12) else 0 }
                    }
                    add(page, this)
                }
                // ::tr is passed so the guide's text follows the current language.
                add(page, VibrationGuideView(activity, controls, vibrationGuideState, text = ::tr))
                renderAction(
                    actions,
                    tr(R.string.vibration_setup_later),
                    skipActionId,
                    false,
                ) { complete(useController) }
                // Both final buttons end the flow with the same choice. They differ only in label,
                // tag and primary style.
                renderAction(
                    actions, tr(R.string.vibration_setup_start), "finish", true,
                ) { complete(useController) }
                tr(R.string.onboarding_controls)
            }
        }
        layer.close.contentDescription = tr(R.string.onboarding_finish_later)
        layer.back.contentDescription = tr(R.string.onboarding_back)
        // Back is hidden on step 0, because back from there would end the flow.
        layer.setContent(title, layer.scroll(page), actions, canBack = step > 0)
    }

    // The margin is set before addView, so the first button gets none. The actions row's onMeasure
    // recalculates margins anyway. Each button's tag is "onboarding." plus tagKey.
    private fun renderAction(
        actions: LinearLayout,
        label: String,
        tagKey: String,
        primary: Boolean,
        payload: () -> Unit,
    ) = controls.actionButton(label, primary, payload).run {
        tag = "onboarding.$tagKey"
        actions.addView(this,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { if (actions.childCount > 0) marginStart = controls.dp(12) })
    }

    // Builds a row of an icon, a text column that takes the remaining width (-2 is WRAP_CONTENT),
    // and a chevron. The row itself is the focusable, clickable target.
    private fun renderEntry(
        page: LinearLayout,
        label: String,
        note: String,
        tagKey: String,
        iconResource: Int,
        payload: () -> Unit,
    ) = controls.run {
        add(page, LinearLayout(context).apply {
            tag = "onboarding.$tagKey"
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            minimumHeight = dp(64)
            isFocusable = true
            isScreenReaderFocusable = true
            addView(entryIcon(iconResource).apply {
                background = SettingsPresentation(this@run)
                    .surface(radius = 16)
            }, LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                marginEnd = dp(12)
            })
            addView(column(4).apply {
                add(this, text(label, UiTextRole.LABEL))
                add(this, text(note, UiTextRole.CAPTION)
                    .apply { setTextColor(controls.colors.secondary) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(entryIcon(R.drawable.save_management_chevron),
                LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(8) })
            // StateListDrawable uses the first matching state, so focused beats pressed, and the
            // empty set goes last as the fallback.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused),
                    entryShape(true, false))
                addState(intArrayOf(android.R.attr.state_pressed), entryShape(false, true))
                addState(intArrayOf(), entryShape(false, false))
            }
            UiFeedback.configure(this)
            // The click goes through UiFeedback.perform, which is handed payload as the action to
            // run.
            setOnClickListener { UiFeedback.perform(this) { payload() } }
        })
    }

    private fun entryIcon(iconResource: Int): ImageView =
        ImageView(controls.context).apply {
            setImageResource(iconResource)
            imageTintList = ColorStateList.valueOf(controls.colors.text)
            setPadding(controls.dp(12), controls.dp(12), controls.dp(12), controls.dp(12))
            // Icons are hidden from accessibility, leaving the row and its text as what a screen
            // reader reaches.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    // Pressed fills with the quiet surface color, otherwise the fill is transparent. Focused adds
    // a 3dp stroke in the text color.
    private fun entryShape(focused: Boolean, pressed: Boolean): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = controls.dp(16).toFloat()
            setColor(if (pressed) SettingsPresentation(controls).quietSurface
                else Color.TRANSPARENT)
            if (focused) setStroke(controls.dp(3), controls.colors.text)
        }
}
