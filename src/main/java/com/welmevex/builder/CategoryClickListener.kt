package com.welmevex.builder

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * Holds everything one category tab click needs; all handling lives in UiDialogs.onCategoryClick,
 * which also receives the clicked view.
 */
class CategoryClickListener(
    private val cat: String,
    private val cmdBox: FlowLayout,
    private val stmtCmds: LinkedHashMap<String, List<Pair<String, String>>>,
    private val activity: Activity,
    private val catInner: LinearLayout,
    private val helpTv: TextView,
    private val stmtHelp: LinkedHashMap<String, String>,
    private val etRef: Ref.ObjectRef<WaveEditText>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        UiDialogs.onCategoryClick(cat, cmdBox, stmtCmds, activity, catInner, helpTv, stmtHelp, etRef, view)
    }
}
