/*
 * Reads the privacy policy for a language, parses it and appends selectable text views to the
 * parent: an optional title, then a metadata caption, the introduction, and a heading and body for
 * each section. Every view gets a fixed tag, with section tags suffixed by index, and headings are
 * marked for accessibility.
 */
package com.melravia.app.ui

import android.widget.LinearLayout
import com.melravia.app.PrivacyPolicyContent
import com.melravia.app.UiLanguage

object PrivacyPolicyView {
    fun appendTo(
        parent: LinearLayout,
        controls: PocketUiControls,
        language: UiLanguage,
        showTitle: Boolean = true
    ) {
        val document = PrivacyPolicyContent.parse(
            PrivacyPolicyContent.read(controls.context, language)
        )
        if (showTitle) {
            appendText(controls, parent, document.title, UiTextRole.SECTION, 0, "privacy.title", heading = true)
        }
        // All metadata lines share a single caption view, one entry per line.
        appendText(
            controls,
            parent,
            document.metadata.joinToString("\n"),
            UiTextRole.CAPTION,
            8,
            "privacy.metadata"
        )
        appendText(controls, parent, document.introduction, UiTextRole.BODY, 16, "privacy.introduction")
        // Zero-based indexes keep each section's heading and body tags distinct.
        document.sections.forEachIndexed { index, section ->
            appendText(
                controls,
                parent,
                section.heading,
                UiTextRole.LABEL,
                24,
                "privacy.heading.$index",
                heading = true
            )
            appendText(controls, parent, section.body, UiTextRole.BODY, 8, "privacy.body.$index")
        }
    }

    /**
     * Creates one text view with the given role, tag and heading flag. Captions also get the
     * secondary colour. The view is then added to the parent through controls.add with the given
     * top margin.
     */
    private fun appendText(
        controls: PocketUiControls,
        parent: LinearLayout,
        value: String,
        role: UiTextRole,
        topMargin: Int,
        testTag: String,
        heading: Boolean = false
    ) {
        val text = controls.text(value, role).apply {
            tag = testTag
            isAccessibilityHeading = heading
            if (role == UiTextRole.CAPTION) setTextColor(controls.colors.secondary)
            setTextIsSelectable(true)
        }
        controls.add(parent, text, topMargin)
    }
}
