/*
 * Passes view clicks to UiDialogs.onItemClick with the index, shared Ref.IntRef, screen list,
 * layout and callback captured at construction, plus the clicked view.
 */
package com.welmevex.builder

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

class ItemClickListener(
    private val index: Int,
    private val activity: Activity,
    private val curIdx: Ref.IntRef,
    private val screens: MutableList<Screen>,
    private val layout: LinearLayout,
    private val action: () -> Unit,
) : View.OnClickListener {

    override fun onClick(view: View) {
        UiDialogs.onItemClick(index, activity, curIdx, screens, layout, action, view)
    }
}
