package com.welmevex.builder

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class ShowHelpWatcher(private val listBox: LinearLayout, private val context: MainActivity) :
    TextWatcher {
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * Rerenders the list after every edit; a null Editable becomes an empty query.
     */
    override fun afterTextChanged(p0: Editable?) {
        val queryText = p0?.toString() ?: ""
        MainActivity.showHelpRender(listBox, context, queryText)
    }
}
