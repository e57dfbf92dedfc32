package com.melravia.app.ui

import android.widget.Button

/** Two actions side by side in one row. */
private class ReviewEqualActions(ui: PocketUiControls, first: Button, second: Button) : PocketActionRow(ui, gapDp = 16, equalWidths = true) {
    /**
     * The first action is added before the second, so it takes the leading slot.
     */
    init { addView(first); addView(second) }
}
