/*
 * Runs an activity script at each stage of a text change: one script before, one during and one
 * after.
 */
package com.welmevex.builder

import android.text.Editable
import android.text.TextWatcher

class RuntimeActivityBindEventsWatcher(
    private val txtBefore: String?,
    private val activity: RuntimeActivity,
    private val txtAt: String?,
    private val txtAfter: String?
) : TextWatcher {
    /**
     * A null, empty or whitespace-only script is skipped, so any stage left unset does nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { if (!txtBefore.isNullOrBlank()) { activity.runScript(txtBefore) } }
    override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { if (!txtAt.isNullOrBlank()) { activity.runScript(txtAt) } }
    override fun afterTextChanged(s: Editable?) { if (!txtAfter.isNullOrBlank()) { activity.runScript(txtAfter) } }
}
