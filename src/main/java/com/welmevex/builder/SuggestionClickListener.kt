package com.welmevex.builder

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * Holds everything one suggestion click needs; all handling lives in UiDialogs.onSuggestionClick,
 * which also receives the clicked view.
 */
class SuggestionClickListener(
    private val text: String,
    private val flow: FlowLayout,
    private val map: LinkedHashMap<*, *>,
    private val activity: Activity,
    private val layout: LinearLayout,
    private val lineView: TextView,
    private val map1: LinkedHashMap<*, *>,
    private val ref: Ref.ObjectRef<*>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        UiDialogs.onSuggestionClick(text, flow, map, activity, layout, lineView, map1, ref, view)
    }
}
