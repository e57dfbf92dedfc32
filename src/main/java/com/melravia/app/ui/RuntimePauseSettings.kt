/*
 * Runs the three pause pages, which are numbered 0 for controller mapping, 1 for skins and 2 for
 * video filters. A small set of state fields holds the open page, the chosen device, the binding
 * target, the pressed actions and a message. After each change, render() rebuilds the whole page
 * from that state. Controller events come in through capture (to finish a binding) and observe (to
 * highlight pressed actions). Calls into `actions` return booleans, and these become messages
 * shown on the page. Nothing is drawn until open() sets a page, and leave() clears everything
 * except the chosen device.
 */
package com.melravia.app.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.melravia.app.AppSettingsStore
import com.melravia.app.ControllerAction
import com.melravia.app.ControllerRoute
import com.melravia.app.ControllerSystemSchemas
import com.melravia.app.R
import com.melravia.app.VideoFilter
import com.melravia.app.displayLabel
import com.melravia.app.localizeUiText
import com.melravia.app.primaryControlFor

/**
 * Embedded pause settings pages: controller mapping, skins and video filters.
 *
 * One page is active at a time.
 */
class RuntimePauseSettings(
    private val ui: PocketUiControls,
    private val layer: PocketTaskLayer,
    private val actions: PauseSettingsActions,
    private val returnToSettings: () -> Unit
) {
    private val presentation = RuntimePresentation(ui)
    private fun tr(@StringRes id: Int, vararg args: Any): String = presentation.text(id, *args)
    /**
     * True only between open() and leave().
     */
    val active: Boolean
        get() = page != null
    private var page: Int? = null
    /**
     * leave() does not clear this, so reopening the controller page keeps the device chosen
     * earlier, as long as it is still connected.
     */
    private var deviceId: Int? = null
    /**
     * While this is non-null, a binding is in progress and capture() swallows controller events.
     */
    private var mappingTarget: ControllerAction? = null
    private var pressed: Set<ControllerAction> = emptySet()
    /**
     * An empty message hides the notice; on page 0 a non-empty message replaces the device name in
     * the caption.
     */
    private var message = ""
    private var map: SettingsControllerMap? = null
    private var notice: TextView? = null
    private var cancel: View? = null

    /** Opens a pause page from the runtime menu. */
    fun open(index: Int) {
        // Any other index throws IllegalArgumentException before any state changes.
        require(index in 0..2)
        // Clears any binding or message left over from the page that was open before.
        leave()
        page = index
        render()
    }

    /** Clears capture and selection without delivering a cancellation action. */
    fun leave() {
        page = null
        mappingTarget = null
        pressed = emptySet()
        message = ""
        map = null
        notice = null
        cancel = null
    }

    /** Cancels the controller binding or returns from this submenu to Settings. */
    fun back() {
        if (mappingTarget != null) {
            mappingTarget = null
            message = ""
            render()
            return
        }
        leave()
        returnToSettings()
    }

    /** Re-renders the controller page, clearing capture if the selected device disappeared. */
    fun refreshDevices() {
        // Only the controller page shows devices.
        if (page != 0) return
        val devices = actions.devices()
        // If the chosen device is still present, the page is only redrawn. Otherwise the binding
        // is cleared, and controllers() falls back to the preferred device or the first one.
        if (devices.any { it.deviceId == deviceId }) {
            render()
            return
        }
        mappingTarget = null
        pressed = emptySet()
        message = ""
        render()
    }

    /**
     * Only the skins page reacts, and it drops any stale save message before redrawing.
     */
    fun orientationChanged() {
        if (page == 1) {
            message = ""
            render()
        }
    }

    /** Captures one complete controller event only while binding. */
    fun capture(route: ControllerRoute, inputIntent: Boolean): Boolean {
        // Returns false when no binding is in progress, so the caller can route the event
        // elsewhere.
        val target = mappingTarget ?: return false
        if (page != 0) return false
        // On page 0 during a binding, every route is consumed. Routes from other devices,
        // ineligible routes and routes without input intent are ignored, and the binding stays
        // open.
        if (route.deviceId == deviceId && route.takeoverEligible) {
            // Only the route's first control gets bound.
            val control = route.controls.firstOrNull()
            if (inputIntent && control != null) {
                val saved = actions.bind(route.deviceId, target, control)
                mappingTarget = null
                pressed = emptySet()
                // The binding ends even when saving fails; the user must start it again.
                message = if (saved) "" else tr(R.string.pause_could_not_save_binding_try_again)
                render()
            }
        }
        return true
    }

    /** Mirrors current physical controller actions in the schema map. */
    fun observe(route: ControllerRoute) {
        if (page != 0 || route.deviceId != deviceId) return
        // Analog input replaces the whole set with the route's mapped actions. Digital input is
        // applied as a change instead: pressed {A,B}, released {B} and pressed {START} give
        // {A,START}.
        pressed = if (route.analogValues.isNotEmpty()) route.mappedActions else
            (pressed - route.released) + route.pressed
        // Updates the map in place without rebuilding; map is null on the other pages.
        map?.pressedActions = pressed
    }

    /**
     * The choice views call this after a selection, so the notice is updated without a full render
     * that would rebuild them.
     */
    private fun outcome(saved: Boolean) {
        message = if (saved) "" else tr(R.string.pause_could_not_save_try_again)
        notice?.text = message
        notice?.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun render() {
        // Only controllers() sets these references again, so on pages 1 and 2 they stay null.
        map = null
        cancel = null
        // The controller page needs a ViewportGraphicColumn so the map can be fitted to the space
        // available.
        val content = if (page == 0) ViewportGraphicColumn(ui) else ui.column(16)
        val below = ui.column(16)
        // Page 0 replaces this notice inside controllers() with a caption.
        notice = ui.error().apply {
            text = message
            visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        }
        val title = when (page) {
            0 -> {
                controllers(content, below)
                tr(R.string.pause_controller)
            }
            1 -> {
                val skins = actions.skins()
                if (skins.isEmpty()) {
                    ui.add(content, ui.text(tr(R.string.pause_no_skins_available)))
                } else {
                    // When the selected skin id is not in the list, indexOfFirst returns -1, and
                    // coercing gives 0, the first skin.
                    val index = skins.indexOfFirst { it.id == actions.selectedSkin() }.coerceAtLeast(0)
                    val choices = ui.choices(
                        skins.map { it.label },
                        index,
                        { position -> actions.selectSkin(skins[position].id) },
                        ::outcome
                    )
                    choices.tag = "pause.skins"
                    // Skin children are tagged by skin id, while filter children below are tagged
                    // by position.
                    for (i in skins.indices) {
                        choices.getChildAt(i).tag = "pause.skin.${skins[i].id}"
                    }
                    ui.add(content, choices)
                }
                ui.add(below, notice!!, 0)
                tr(R.string.pause_skins)
            }
            2 -> {
                val filters = VideoFilter.selectable
                val choices = ui.choices(
                    filters.map {
                        when (it) {
                            VideoFilter.CLEAR_PIXELS -> tr(R.string.pause_clear_pixels)
                            VideoFilter.SOFT_HD -> tr(R.string.pause_soft_hd_experimental)
                            VideoFilter.GBA_COLOR -> tr(R.string.pause_gba_color_experimental)
                            VideoFilter.GBA_LCD -> tr(R.string.pause_gba_lcd_experimental)
                        }
                    },
                    filters.indexOf(actions.filter()),
                    { actions.selectFilter(filters[it]) },
                    ::outcome
                )
                choices.tag = "pause.filters"
                for (i in filters.indices) {
                    choices.getChildAt(i).tag = "pause.filter.$i"
                }
                ui.add(content, choices)
                ui.add(below, notice!!, 0)
                tr(R.string.pause_filter)
            }
            else -> return
        }
        val widget = layer.scroll(content).apply {
            isVerticalScrollBarEnabled = page == 0
        }
        // Both layout values depend only on whether the controller page is showing.
        layer.setContent(
            title, widget, below, true,
            negativePriority = if (page == 0) 600 else 0,
            bottomPadding = if (page == 0) 96 else 0
        )
    }

    private fun beginMapping(action: ControllerAction, label: String) {
        mappingTarget = action
        // The prompt becomes the message, and render() then shows it in the caption.
        message = tr(R.string.pause_press_a_button_for_value, label.localizeUiText(AppSettingsStore(ui.context).uiLanguage()))
        render()
    }

    private fun controllers(content: LinearLayout, below: LinearLayout) {
        val devices = actions.devices()
        // Chooses the device in this order: the one kept from earlier, then the preferred one,
        // then the first one, else null.
        val selected = devices.firstOrNull { it.deviceId == deviceId }
            ?: devices.firstOrNull { it.preferred }
            ?: devices.firstOrNull()
        // Writing this back lets capture() and observe() match events to the device shown.
        deviceId = selected?.deviceId
        // The device picker appears only when more than one device is connected.
        if (devices.size > 1) {
            val choices = ui.choices(
                devices.map { it.identity.name },
                devices.indexOf(selected),
                { index ->
                    val selected = actions.selectDevice(devices[index].deviceId)
                    // Clears the binding for the new device. The rebuild is posted so this choice
                    // callback finishes before its views are replaced, and the check skips the
                    // rebuild if the page changed in the meantime.
                    if (selected) {
                        deviceId = devices[index].deviceId
                        mappingTarget = null
                        pressed = emptySet()
                        message = ""
                        content.post { if (page == 0) render() }
                    }
                    selected
                },
                { if (!it) notice?.text = tr(R.string.pause_could_not_select_controller) }
            ).apply { tag = "pause.devices" }
            ui.add(content, choices)
        }
        // Shows the pending message first, otherwise the device name, otherwise the no-controller
        // text.
        notice = ui.text(
            message.ifEmpty { selected?.identity?.name ?: tr(R.string.pause_no_controller_connected) },
            UiTextRole.CAPTION
        ).apply {
            setTextColor(ui.colors.secondary)
            tag = "pause.controller.notice"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        ui.add(content, notice!!, 0)
        // Maps each schema action to a button. Its spoken description names the control bound
        // first on the chosen device, or says unassigned.
        val buttons = ControllerSystemSchemas.gba.associate { descriptor ->
            val description = selected?.profile?.mapping?.primaryControlFor(descriptor.action)
                ?.displayLabel()
                ?.localizeUiText(AppSettingsStore(ui.context).uiLanguage())
                ?: tr(R.string.pause_unassigned)
            descriptor.action to ui.button(descriptor.compactLabel) {
                beginMapping(descriptor.action, descriptor.label)
            }.also {
                it.tag = "pause.map.${descriptor.action.name}"
                // Binding needs a device, so the buttons are disabled without one.
                it.isEnabled = selected != null
                it.contentDescription = "${descriptor.compactLabel} · $description"
            }
        }
        // The height of 144 here matches preferredHeightDp in fit below.
        map = SettingsControllerMap(ui, buttons, 144).also {
            it.setMappingTarget(mappingTarget)
            it.pressedActions = pressed
        }
        ui.add(content, map!!, 16)
        val controllerMap = map!!
        // This is a grid of plain buttons, three per row, and it exists only when a device is
        // chosen. It starts hidden and is handed to fit as `actions`.
        val accessibleMapping = selected?.let {
            ui.column(8).also { layout ->
                layout.tag = "pause.mapping.actions"
                ControllerSystemSchemas.gba.map { descriptor ->
                    ui.button(
                        descriptor.compactLabel,
                        primary = descriptor.action == mappingTarget
                    ) {
                        beginMapping(descriptor.action, descriptor.label)
                    }.also { button ->
                        button.tag = "pause.mapping.action.${descriptor.action.name}"
                        // Each button reuses the description of its map button, so both read the
                        // same binding.
                        button.contentDescription = buttons.getValue(descriptor.action).contentDescription
                    }
                }.chunked(3).forEach { row ->
                    ui.add(
                        layout,
                        presentation.actions(*row.toTypedArray()).apply { gravity = Gravity.START },
                        8
                    )
                }
                layout.visibility = View.GONE
                ui.add(content, layout, 16)
            }
        }
        // Fits the map into the viewport and is run once right away. The lambda returns true only
        // when a device is chosen and the map is too small for separate touch targets. Example:
        // 288×432 px at density 3 checks 96×144 dp.
        val viewportKeepsDirectMoves = {
            (content as ViewportGraphicColumn).fit(
                controllerMap,
                preferredHeightDp = 144,
                minimumHeightDp = 96,
                actions = accessibleMapping
            ) { width, height ->
                // The viewport reports pixels; the map geometry works in dp.
                val density = ui.context.resources.displayMetrics.density
                val directInteractive = selected != null &&
                    ControllerMapGeometry.hasDisjointTargets(width / density, height / density)
                controllerMap.directInteraction = directInteractive
                !directInteractive && selected != null
            }
        }
        viewportKeepsDirectMoves()
        val reset = ui.actionButton(tr(R.string.pause_reset_bindings)) {
            // Without a device, actions.reset is never called, and the failure message is shown.
            val restored = selected != null && actions.reset(selected.deviceId)
            mappingTarget = null
            pressed = emptySet()
            message = if (restored) {
                tr(R.string.pause_default_bindings_restored)
            } else {
                tr(R.string.pause_could_not_reset_try_again)
            }
            render()
        }.apply {
            tag = "pause.mapping.reset"
            isEnabled = selected != null
        }
        // Without a device, the button asks the user to connect one; either way it calls
        // actions.connect().
        val settings = ui.actionButton(
            tr(if (selected != null) R.string.pause_system_settings else R.string.pause_connect_controller)
        ) {
            actions.connect()
        }.apply { tag = "pause.controller.connect" }
        val escape = ui.actionButton(tr(R.string.pause_cancel_binding)) {
            mappingTarget = null
            message = ""
            render()
        }.apply { tag = "pause.mapping.cancel" }
        // This reference is kept until the next render or leave().
        cancel = escape
        ui.add(
            below,
            presentation.actions(reset.takeIf { mappingTarget == null } ?: escape, settings),
            0
        )
    }
}
