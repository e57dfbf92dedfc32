/*
 * Sets up an EditText as a single-line search field with a tinted search icon. It forwards each
 * text change to changed until dispose runs. Three things clear focus and hide the keyboard:
 * pressing the keyboard's search action, a back call while the keyboard is up, and dispose. After
 * dispose, text changes are no longer reported.
 */
package com.melravia.app.ui

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.melravia.app.R

internal class SearchInputBehavior(
    private val editor: EditText,
    controls: PocketUiControls,
    private val changed: (String) -> Unit
) {
    private var disposed = false
    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            // Null text is reported as an empty string.
            if (!disposed) changed(s?.toString().orEmpty())
        }
    }

    init {
        editor.isSingleLine = true
        editor.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // The no-extract flag keeps the keyboard from switching to a fullscreen editor, for
        // example in landscape.
        editor.imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // mutate gives this field its own drawable state, so setTint does not recolor other uses
        // of the same icon resource.
        val icon = editor.context.getDrawable(R.drawable.icon_search_outline)!!.mutate().apply {
            setTint(controls.colors.secondary)
            setBounds(0, 0, controls.dp(24), controls.dp(24))
        }
        editor.setCompoundDrawablesRelative(icon, null, null, null)
        editor.compoundDrawablePadding = controls.dp(12)
        editor.addTextChangedListener(watcher)
        editor.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else false
        }
    }

    fun hideKeyboard() {
        editor.clearFocus()
        val manager = editor.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    // Consumes a back press only when it closes an open keyboard.
    fun back(): Boolean {
        // Below API 30 there is no IME visibility query, so focus on the field stands in for an
        // open keyboard.
        val visible = if (Build.VERSION.SDK_INT >= 30) {
            editor.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
        } else editor.hasFocus()
        if (!visible) return false
        hideKeyboard()
        return true
    }

    fun dispose() {
        disposed = true
        editor.removeTextChangedListener(watcher)
        hideKeyboard()
    }
}
