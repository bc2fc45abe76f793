/*
 * Shared by the Robolectric tests: views are found by exact TextView text in depth-first order,
 * and work on other threads is awaited by polling with the main looper idled between checks.
 */
package com.welmevex.builder

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers: walk a view tree, click by text, let the main looper and background threads run. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitUntil(seconds: Int = 10, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    // Idles before each check so posted callbacks can run; throws AssertionError once the deadline
    // passes.
    while (System.currentTimeMillis() < end) { idle(); if (cond()) return; Thread.sleep(20) }
    throw AssertionError("timed out")
}

/**
 * Depth-first, with each parent listed before its children.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }
/**
 * Takes the first match in that order and throws NoSuchElementException if there is none.
 */
fun View.byText(t: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == t }
fun View.click(t: String) { byText(t).performClick(); idle() }

fun dialog(): Dialog = ShadowDialog.getLatestDialog()
fun Dialog.root(): View = window!!.decorView
/** Chooses an item of the latest list dialog. */
fun pickItem(label: String) {
    val d = dialog() as AlertDialog
    // Matches on the adapter item's toString and throws if no item matches.
    val i = (0 until d.listView.adapter.count).first { d.listView.adapter.getItem(it).toString() == label }
    shadowOf(d).clickOnItem(i); idle()
}
