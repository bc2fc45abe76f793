/*
 * Re-renders the help list on every text change, passing the current text, or an empty string for
 * null, to MainActivity.showHelpRender; the other two callbacks do nothing.
 */
package com.welmevex.builder

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class ShowHelpWatcher(private val listBox: LinearLayout, private val context: MainActivity) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val queryText = s?.toString() ?: ""
        MainActivity.showHelpRender(listBox, context, queryText)
    }
}
