/*
 * Turns a dialog item click into a call to UiDialogs.onDialogItemClick, passing the values
 * captured at construction plus the dialog and the clicked position.
 */
package com.welmevex.builder

import android.app.Activity
import android.content.DialogInterface
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

class DialogItemClickListener(
    private val screens: MutableList<Screen>,
    private val index: Int,
    private val items: Array<String>,
    private val action: () -> Unit,
    private val layout: LinearLayout,
    private val activity: Activity,
    private val curIdx: Ref.IntRef,
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        UiDialogs.onDialogItemClick(screens, index, items, action, layout, activity, curIdx, di, i)
    }
}
