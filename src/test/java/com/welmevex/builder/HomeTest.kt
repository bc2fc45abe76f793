/*
 * Checks MainActivity's home screen, which lists the stored projects. The tests cover moving the
 * legacy single JSON file into the projects store and newest-first ordering with its date and size
 * line. They also cover creating a project from the ＋ dialog with defaults for blank fields,
 * deleting by long press after a confirm, and filtering the KB_ITEMS help list by search text.
 * Each test starts a fresh activity through start(), so the list is rebuilt from storage.
 */
package com.welmevex.builder

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java)).setup().get()

    @Test fun migratesLegacyFileAndListsProjectsNewestFirst() {
        val legacy = File(ctx.filesDir, "welmevex_project.json")
        // A legacy file holding one component; after start() the file must be gone and its
        // component found in the only listed project.
        legacy.writeText("""{"title":"旧项目","comps":[{"id":"c1","type":"button","name":"按钮1","text":"老按钮"}]}""")
        start()
        assertFalse(legacy.exists())
        val old = Project.list(ctx).single()
        assertEquals("老按钮", old.comps.single().text)
        // The sleep gives the new project a different timestamp, and the migrated file is
        // backdated a minute, so the order follows modification time.
        Thread.sleep(5)
        val fresh = Project.create(ctx, "新项目", "", "", "", "", "#dc2626")
        File(ctx.filesDir, "projects/${old.id}.json").setLastModified(System.currentTimeMillis() - 60_000)
        val root = start().window.decorView
        // Filters to the two titles so other texts on screen can't disturb the order check.
        assertEquals(listOf("新项目", "旧项目"), root.texts().filter { it == "新项目" || it == "旧项目" })
        assertTrue(root.texts().contains(fresh.getDateStr(ctx) + " · " + fresh.sizeStr(ctx)))
    }

    @Test fun plusCreatesProjectWithDefaultsForBlankFields() {
        val a = start()
        a.window.decorView.click("＋")
        val d = dialog() as AlertDialog
        // The dialog's last EditText holds the colour, prefilled with #2563eb.
        assertEquals("#2563eb", d.root().all().filterIsInstance<EditText>().last().text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val p = Project.list(ctx).single()
        // Every field was left blank, so title, version and package come from defaults, and the
        // new project starts with two components.
        assertEquals("我的应用", p.title); assertEquals("1.0", p.version); assertTrue(p.pkg.startsWith("com.welmevex."))
        assertEquals(listOf("文本1", "按钮1"), p.comps.map { it.name })
        assertTrue(a.window.decorView.texts().contains("我的应用"))
    }

    @Test fun longPressDeletesAfterConfirm() {
        val p = Project.create(ctx, "要删的", "", "", "", "", "#2563eb")
        val a = start()
        (a.window.decorView.byText("要删的").parent.parent as android.view.View).performLongClick(); idle()
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(File(ctx.filesDir, "projects/${p.id}.json").exists())
        assertFalse(a.window.decorView.texts().contains("要删的"))
    }

    @Test fun helpSearchesTitlesDetailsAndKeys() {
        val a = start()
        a.window.decorView.click("帮助")
        val d = dialog()
        // With no search text, every KB_ITEMS title is listed once.
        assertEquals(KB_ITEMS.size, d.root().texts().count { t -> KB_ITEMS.any { it.title == t } })
        val search = d.root().all().filterIsInstance<EditText>().single()
        // tts appears in no title as written, so the single hit shows the search also looks past
        // titles.
        search.setText("tts"); idle()
        assertEquals(listOf("朗读：文字转语音"), d.root().texts().filter { t -> KB_ITEMS.any { it.title == t } })
        d.root().click("朗读：文字转语音")
        assertEquals("朗读：文字转语音", shadowOf(dialog() as AlertDialog).title)
        search.setText("完全对不上的词"); idle()
        // A term that matches nothing leaves no title in the list.
        assertTrue(d.root().texts().none { t -> KB_ITEMS.any { it.title == t } })
    }
}
