/*
 * Drives MainActivity's project file dialog under Robolectric, acting on views by their text. Each
 * test creates a project, opens it from the home list and opens the file dialog before doing
 * anything else. New source files are checked on disk, in the listing order, and against the
 * toasts for an empty or duplicate name. Picked images are followed from the picker intent,
 * through the copied bytes and the saved project record, to their deletion.
 */
package com.welmevex.builder

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * Set up in openFiles before each test. saved() reloads this activity's project from storage,
     * so assertions see what was persisted rather than the in-memory copy.
     */
    private lateinit var a: MainActivity
    private lateinit var files: View
    private fun saved() = Project.load(a, a.project!!.id)!!

    @Before fun openFiles() {
        Project.create(RuntimeEnvironment.getApplication(), "文件测试", "", "", "", "", "#2563eb")
        a = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        (a.window.decorView.byText("文件测试").parent.parent as View).performClick(); idle()
        a.window.decorView.click("文件")
        // Kept as the file dialog's root, so later clicks and listings still reach it after other
        // dialogs open on top of it.
        files = dialog().root()
    }

    private fun newSource(name: String) {
        files.click("新建源码")
        (dialog() as AlertDialog).apply { root().all().filterIsInstance<EditText>().single().setText(name); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }; idle()
    }

    @Test fun newSourceIsEditedSavedAndListedNewestFirst() {
        // Backdated by a minute so the Main.z made next is newer, which lets the test check
        // newest-first order.
        File(a.project!!.fileDir(a), "old.z").apply { writeText("x = 1"); setLastModified(System.currentTimeMillis() - 60_000) }
        newSource("Main")
        val ed = dialog().root().all().filterIsInstance<WaveEditText>().single()
        ed.setText("提示(\"来自 Main\")")
        dialog().root().click("保存")
        assertEquals("提示(\"来自 Main\")", File(a.project!!.fileDir(a), "Main.z").readText())
        // Keeps only rows whose text ends in B, and from each keeps the part before the first
        // space; Main.z must come before old.z.
        assertEquals(listOf("Main.z", "old.z"), files.texts().filter { it.endsWith("B") }.map { it.substringBefore(" ") })
        // An empty name and an existing name must each be rejected with a toast instead of
        // creating a file.
        newSource("")
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast())
        newSource("Main.z")
        assertEquals("文件名已存在", ShadowToast.getTextOfLatestToast())
    }

    @Test fun imageIsPickedCopiedRecordedAndDeleted() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://com.test.gallery/images/logo.png")
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        files.click("添加图片")
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action); assertEquals("image/*", req.intent.type)
        // the picker answers through the activity's own result dispatch
        shadowOf(a).internalCallDispatchActivityResult(null, req.requestCode, Activity.RESULT_OK, Intent().setData(uri)); idle()
        // The picked image must become the project's only file record, named after the URI's last
        // segment, with type image and an exact byte copy.
        val pf = saved().files.single()
        assertEquals("logo.png" to "image", pf.name to pf.type)
        assertTrue(File(pf.path).readBytes().contentEquals(png))
        // The file: reference by name must resolve through CompViews.media to the copied file's
        // path.
        assertEquals(pf.path, CompViews.media(a, saved(), "file:logo.png"))
        // Clicking the image's row and confirming must remove both the copied file and its record.
        files.click(files.texts().first { it.startsWith("logo.png") })
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(File(pf.path).exists())
        assertTrue(saved().files.isEmpty())
    }
}
