/*
 * Drives the editor through its real views under Robolectric. Each test creates a fresh project,
 * opens it by tapping its row on the home screen, then clicks buttons by their label and picks
 * dialog items. Results are checked on screen and in the stored project, which saved() reloads, so
 * only what the editor persisted counts. The project starts with the components 文本1 and 按钮1 on one
 * screen, and the expected names and ids below build on that.
 */
package com.welmevex.builder

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private lateinit var a: MainActivity
    private lateinit var id: String
    private val root get() = a.window.decorView
    private fun saved() = Project.load(a, id)!!
    /**
     * Reads the private strokePaint of the DashBorder background by reflection and returns its
     * colour, which tells which selection frame a view shows.
     */
    private fun stroke(v: View) = (DashBorder::class.java.getDeclaredField("strokePaint").apply { isAccessible = true }.get(v.background) as Paint).color

    /**
     * The project is stored before the activity starts, so the home list already shows it when
     * MainActivity is built.
     */
    @Before fun openEditorFromHome() {
        id = Project.create(RuntimeEnvironment.getApplication(), "编辑测试", "", "", "", "", "#2563eb").id
        a = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        (root.byText("编辑测试").parent.parent as View).performClick(); idle()
    }

    /**
     * Opens the component picker and chooses the labelled entry; the new component goes into the
     * current selection.
     */
    private fun add(cn: String) { root.click("控件"); pickItem(cn) }

    /**
     * With two nested layouts and a button, the button and its direct container get a red dashed
     * frame and the next container out gets orange. The earlier selection loses its frame.
     */
    @Test fun tapSelectsWithRedDashAndRainbowFrames() {
        root.click("点我试试")
        assertTrue(root.byText("点我试试").background is DashBorder)
        add("线性布局"); add("线性布局"); add("按钮")
        val btn = root.byText("按钮2")
        val inner = btn.parent as View; val outer = inner.parent as View
        assertEquals(UiDialogs.parseColor("red"), stroke(btn))
        assertEquals(UiDialogs.parseColor("red"), stroke(inner)); assertEquals(UiDialogs.parseColor("orange"), stroke(outer))
        assertFalse(root.byText("点我试试").background is DashBorder)
    }

    /**
     * The layout gets id c3 and the button c4. The button is named 按钮2 because 按钮1 is taken, and
     * it lands inside the layout selected just before.
     */
    @Test fun addPutsComponentIntoSelectedLayoutWithFreeName() {
        add("线性布局"); add("按钮")
        val layout = saved().comps.last()
        assertEquals("layout", layout.type); assertEquals("c3", layout.id)
        assertEquals(listOf("按钮2" to "c4"), layout.children.map { it.name to it.id })
    }

    /**
     * The property list for a component inside a layout has no x entry. Width accepts -1. Renaming
     * to 文本1, which another component already uses, is refused with a toast, and the stored name
     * stays 按钮2.
     */
    @Test fun propertiesChangeWidthAndRefuseUsedName() {
        add("线性布局"); add("按钮")
        root.click("属性")
        val d = dialog()
        assertFalse(d.root().texts().contains("x"))
        (d.root().byText("width").parent as View).performClick(); idle()
        (dialog() as AlertDialog).apply { root().all().filterIsInstance<EditText>().single().setText("-1"); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }; idle()
        assertEquals(-1f, saved().comps.last().children.single().w)
        (d.root().byText("name").parent as View).performClick(); idle()
        (dialog() as AlertDialog).apply { root().all().filterIsInstance<EditText>().single().setText("文本1"); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }; idle()
        assertEquals("名称不能为空或重复", ShadowToast.getTextOfLatestToast())
        assertEquals("按钮2", saved().comps.last().children.single().name)
    }

    @Test fun clickScriptIsCheckedBeforeSaveAndCompletesByPinyin() {
        root.click("点我试试"); root.click("事件")
        assertEquals(listOf("单击 ✓", "长按"), (0 until (dialog() as AlertDialog).listView.count).map { (dialog() as AlertDialog).listView.adapter.getItem(it).toString() })
        pickItem("单击 ✓")
        val ed = dialog().root().all().filterIsInstance<WaveEditText>().single()
        ed.setText("a = 1\n提示(\"好\""); ed.setSelection(ed.length())
        dialog().root().click("保存")
        assertEquals(2, ed.errorLine)
        assertTrue(dialog().isShowing)
        assertEquals("提示(\"你好，灵码！\")", saved().comps[1].events["单击"])
        ed.setText(""); ed.text.insert(0, "ts"); idle()
        dialog().root().click("  提示  ")
        assertEquals("提示(\"\")", ed.text.toString())
        ed.setText("提示(\"好\")")
        dialog().root().click("保存")
        assertEquals(0, ed.errorLine)
        assertEquals("提示(\"好\")", saved().comps[1].events["单击"])
        assertEquals("提示(\"好\")", saved().comps[1].script)
    }

    /**
     * With nothing selected, the event list belongs to the screen. The 网络 chip lists network
     * snippets, and choosing one inserts its template with a trailing newline under the screen's
     * 载入 event.
     */
    @Test fun screenEventsWhenNothingSelectedAndCategoryChips() {
        root.click("事件")
        pickItem("载入")
        dialog().root().click("网络")
        dialog().root().click("ws发送")
        val ed = dialog().root().all().filterIsInstance<WaveEditText>().single()
        assertEquals("ws发送(\"内容\")\n", ed.text.toString())
        dialog().root().click("保存")
        assertEquals("ws发送(\"内容\")\n", saved().curScreen().events["载入"])
    }

    @Test fun copyGoesNextToOriginalAndDeleteRemoves() {
        // 多行 is set on the in-memory project, so the copy shows that props carry over.
        root.click("点我试试"); a.project!!.comps[1].props["多行"] = "真"; root.click("复制")
        val comps = saved().comps
        // The copy sits right after the original and has its own id.
        assertEquals(listOf("文本1", "按钮1", "按钮2"), comps.map { it.name })
        assertNotEquals(comps[1].id, comps[2].id)
        assertEquals(comps[1].events, comps[2].events)
        assertEquals(mapOf("多行" to "真"), comps[2].props)
        // 删除 removes 按钮2 and leaves the two starting components.
        root.click("删除")
        assertEquals(listOf("文本1", "按钮1"), saved().comps.map { it.name })
    }

    @Test fun screensAddRenameSwitchDelete() {
        root.click("界面")
        // d stays open for the whole test. Its rows show ● for the current screen and ○ for the
        // others, and each row opens an action list.
        val d = dialog() as AlertDialog
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("界面1", "界面2"), saved().screens.map { it.name })
        d.root().click("○ 界面2"); pickItem("改名")
        (dialog() as AlertDialog).apply { root().all().filterIsInstance<EditText>().single().setText("详情"); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }; idle()
        d.root().click("○ 详情"); pickItem("切换")
        // Switching updates curIdx, the title (project · screen) and the canvas, which no longer
        // shows the first screen's button.
        assertEquals(1, a.project!!.curIdx)
        assertEquals("编辑测试 · 详情", a.title)
        assertFalse(root.texts().contains("点我试试"))
        d.root().click("● 详情"); pickItem("删除")
        // Deleting the current screen falls back to index 0.
        assertEquals(listOf("界面1"), saved().screens.map { it.name }); assertEquals(0, a.project!!.curIdx)
        // The last remaining screen cannot be deleted, and the first screen's content is shown
        // again.
        d.root().click("● 界面1"); pickItem("删除")
        assertEquals("至少保留一个界面", ShadowToast.getTextOfLatestToast())
        assertTrue(root.texts().contains("点我试试"))
    }
}
