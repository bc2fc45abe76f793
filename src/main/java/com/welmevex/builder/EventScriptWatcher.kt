/*
 * Runs after each edit of a script editor: refreshes suggestions and line numbers through
 * UiDialogs, clears the error mark, then re-applies highlighting. The editor comes through a
 * Ref.ObjectRef that must be filled before any text change.
 */
package com.welmevex.builder

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

class EventScriptWatcher(
    private val et: Ref.ObjectRef<WaveEditText>,
    private val suggBox: LinearLayout,
    private val cmdLib: List<Pair<String, String>>,
    private val compNames: List<String>,
    private val act: Activity,
    private val lineNo: TextView,
    private val keys: List<String>,
) : TextWatcher {

    /**
     * Throws UninitializedPropertyAccessException while the ref still holds null.
     */
    private val editor: WaveEditText
        get() = et.element ?: throw UninitializedPropertyAccessException("et")

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        UiDialogs.refreshSugg(et, suggBox, cmdLib, compNames, act)
        UiDialogs.updateLineNo(et, lineNo)

        // Any edit clears the wavy underline, because WaveEditText draws nothing for 0.
        editor.errorLine = 0

        val sel = editor.selectionStart
        val txt = editor.text.toString()

        // Re-apply highlighting without re-triggering this watcher
        editor.removeTextChangedListener(this)
        editor.setText(UiDialogs.highlight(keys, txt))
        // The caret saved before setText is clamped to the new length, e.g. 12 in an 8-character
        // text becomes 8.
        editor.setSelection(sel.coerceIn(0, editor.text.length))
        editor.addTextChangedListener(this)
    }
}
