/*
 * Builds the builder's dialogs in one object: a row-per-property editor for a Comp, a full-screen
 * script editor, and the switch/rename/delete menu for screens, plus color parsing and dp sizing
 * helpers. showProp collects Row getters and setters, draws them with rebuildRows, and opens a
 * small editor for each tapped row, calling onDone after each accepted change. showEventScript
 * creates the WaveEditText, wraps it in a Ref.ObjectRef, and shares that ref with updateLineNo,
 * refreshSugg and showCat. Both of its lateinit locals are read only inside click handlers, which
 * run after the dialog is shown. Suggestions match a prefix of either the name or its pinyin
 * initials, which firstLetter builds from PY_BOUNDS, and lineOfErr turns an Engine.check message
 * into the value stored in errorLine.
 */
package com.welmevex.builder

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.nio.charset.Charset
import kotlin.jvm.internal.Ref

/** 各种弹窗：属性 / 事件脚本。 */
object UiDialogs {
    /**
     * Trims the input and returns black when it is empty. A value starting with # that is 7 or 9
     * characters long goes to Color.parseColor as #RRGGBB or #AARRGGBB, and any parse exception
     * yields black. Other text is looked up as an exact key in namedColors, and the hex found
     * there is parsed by the same path. So "red" becomes #dc2626, while an unknown name, or "Red"
     * in a different case, falls back to black.
     */
    fun parseColor(s: String): Int {
        val v = s.trim()
        if (v.isEmpty()) return Color.BLACK
        if (v.startsWith("#")) return try { if (v.length == 7) Color.parseColor(v) else if (v.length == 9) Color.parseColor(v) else Color.parseColor("#FF" + v.substring(1)) } catch (e: Exception) { Color.BLACK }
        return namedColors[v]?.let { parseColor(it) } ?: Color.BLACK
    }

    /** 常见中文/英文颜色名 → 十六进制。 */
    val namedColors = mapOf(
        "teal" to "#0d9488", "蓝" to "#2563eb", "blue" to "#2563eb", "红" to "#dc2626",
        "red" to "#dc2626", "绿" to "#16a34a", "green" to "#16a34a", "黑" to "#111827",
        "black" to "#111827", "白" to "#ffffff", "white" to "#ffffff", "灰" to "#64748b",
        "gray" to "#64748b", "grey" to "#64748b", "橙" to "#ea580c", "orange" to "#ea580c",
        "黄" to "#eab308", "yellow" to "#eab308", "紫" to "#7c3aed", "purple" to "#7c3aed",
        "透明" to "#00000000", "transparent" to "#00000000",
    )
    // 拼音首字母分界表：GB2312 一级汉字区（编码 - 65536）里每个声母的第一个字，与 PY_LETTERS 一一对应
    private val PY_BOUNDS = intArrayOf(-20319,-20283,-19775,-19218,-18710,-18526,-18239,-17922,-17417,-16474,-16212,
        -15640,-15165,-14922,-14914,-14630,-14149,-14090,-13318,-12838,-12556,-11847,-11055)
    /**
     * Holds 23 initials, one for each PY_BOUNDS entry at the same index; i, u and v are absent
     * because no Mandarin pinyin syllable begins with them.
     */
    private const val PY_LETTERS = "abcdefghjklmnopqrstwxyz"
    /**
     * Converts dp to pixels using the system display density and truncates, so at density 2.75
     * dp(12) is 33 and dp(1) is 2.
     */
    fun dp(v: Int) = (v * Resources.getSystem().displayMetrics.density).toInt()
    /**
     * Drops a zero fraction for display: 12.0f becomes "12" while 12.5f stays "12.5". The property
     * rows show their numbers through this.
     */
    fun fmt(v: Float) = if (v % 1f == 0f) v.toInt().toString() else v.toString()
    private fun toast(act: Activity, msg: String) = Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()
    /** 对话框内容区的最大高度，超出则滚动 */
    private fun maxContentH(act: Activity): Int {
        // Takes the smaller of 460dp and the screen height minus 330dp, then raises it to at least
        // 200dp. At density 2 on a 1600px screen that is min(920, 940) = 920px; on a 1000px screen
        // the 340px result is lifted to 400px.
        val sh = act.resources.displayMetrics.heightPixels
        return minOf(dp(460), sh - dp(330)).coerceAtLeast(dp(200))
    }

    /** 属性面板：列表选一行→对话框修改；类型/ID/名称在前，再按控件类型加 x/y/尺寸/样式/内容 */
    fun showProp(act: Activity, c: Comp, locked: Boolean, isNameUsed: (String) -> Boolean, onDone: () -> Unit) {
        // value reads the current value, and apply returns false when the input is rejected.
        data class Row(val label: String, val value: () -> String, val apply: (String) -> Boolean)
        // Row order matters: the click handler treats indices 0 and 1 as the read-only type and id
        // rows, so new rows must be added after them.
        val rows = mutableListOf<Row>()
        // A read-only row whose setter accepts anything; it shows the display name that typeCn
        // returns.
        rows += Row("type", { typeCn(c.type) }) { true }
        rows += Row("id", { c.id.removePrefix("c") }) { true }
        // Rejects, with a toast, a blank name or one that isNameUsed reports as taken, and returns
        // false so that onDone is skipped.
        rows += Row("name", { c.name }) { v ->
            if (v.isNotBlank() && !isNameUsed(v)) { c.name = v; true }
            else { toast(act, "名称不能为空或重复"); false }
        }
        // When locked is true, the x and y rows are not offered at all, so position can't change
        // from this panel.
        if (!locked) {
            // Unparsable input keeps the old value but still returns true, so onDone runs anyway.
            // Parsed values are clamped to 0..375 for x and 0..667 for y, so 400 becomes 375 and
            // -5 becomes 0.
            rows += Row("x", { fmt(c.x) }) { v -> c.x = v.toFloatOrNull()?.coerceIn(0f, 375f) ?: c.x; true }
            rows += Row("y", { fmt(c.y) }) { v -> c.y = v.toFloatOrNull()?.coerceIn(0f, 667f) ?: c.y; true }
        }
        // Width and height go through dim, which keeps any value of -1 or below and clamps all
        // others to 1..375.
        rows += Row("width", { fmt(c.w) }) { v -> c.w = dim(v, c.w); true }
        rows += Row("height", { fmt(c.h) }) { v -> c.h = dim(v, c.h); true }
        // Only layout components get this row. Input of 横向 or 水平 stores 水平, and any other text,
        // blank included, stores 垂直.
        if (c.isLayout()) rows += Row("orientation", { c.orientation }) { v ->
            c.orientation = if (v == "横向" || v == "水平") "水平" else "垂直"
            true
        }
        // A blank background falls back to #ffffff. The radius row below keeps its old value on
        // bad input and is not clamped.
        rows += Row("background", { c.bg }) { v -> c.bg = v.ifBlank { "#ffffff" }; true }
        rows += Row("radius", { fmt(c.radius) }) { v -> c.radius = v.toFloatOrNull() ?: c.radius; true }
        // Types not matched below, such as card or frame, get only the common rows above.
        when (c.type) {
            "switch", "radio", "checkbox" -> {
                rows += Row("text", { c.text }) { v -> c.text = v; true }
                // Accepts 1, 真 or true as checked, compared case-sensitively, and stores
                // everything else as 假, so "TRUE" unchecks.
                rows += Row("checked", { c.cur }) { v ->
                    c.cur = when (v) { "1", "真", "true" -> "真"; else -> "假" }; true
                }
            }
            "seekbar", "progress" -> {
                // Bad input keeps the old max, and the result is clamped to 1..100000 either way.
                // The value row next to it is stored as typed, without being checked against max.
                rows += Row("max", { fmt(c.maxv) }) { v -> c.maxv = (v.toFloatOrNull() ?: c.maxv).coerceIn(1f, 100000f); true }
                rows += Row("value", { c.cur }) { v -> c.cur = v; true }
            }
            "spinner" -> {
                rows += Row("options", { c.options }) { v -> c.options = v; true }
                rows += Row("selected", { c.cur }) { v -> c.cur = v; true }
            }
            "image", "roundimg" -> {
                rows += Row("src", { c.src }) { v -> c.src = v; true }
                // The setter checks the mode list, but taps on this row open the single-choice
                // picker in rebuildRows, which only passes listed modes.
                rows += Row("显示模式", { c.scale }) { v ->
                    if (v in listOf("裁剪居中","拉伸","居中","适应","平铺")) { c.scale = v; true }
                    else { toast(act, "可选：裁剪居中/拉伸/居中/适应/平铺"); false }
                }
            }
            "webview", "video" -> rows += Row("src", { c.src }) { v -> c.src = v; true }
            "viewpager", "list", "gridlist" -> rows += Row("src", { c.src }) { v -> c.src = v; true }
            "button", "text" -> {
                rows += Row("text", { c.text }) { v -> c.text = v; true }
                rows += Row("fontSize", { fmt(c.fontSize) }) { v -> c.fontSize = v.toFloatOrNull() ?: c.fontSize; true }
                rows += Row("color", { c.color }) { v -> c.color = v.ifBlank { "#111827" }; true }
            }
            "input" -> {
                rows += Row("placeholder", { c.placeholder }) { v -> c.placeholder = v; true }
                rows += Row("fontSize", { fmt(c.fontSize) }) { v -> c.fontSize = v.toFloatOrNull() ?: c.fontSize; true }
                rows += Row("color", { c.color }) { v -> c.color = v.ifBlank { "#111827" }; true }
                // The flag lives in c.props under 多行. A missing key reads as 假, and the setter
                // maps 1, 真 or true to 真.
                rows += Row("多行", { if (c.props["多行"] == "真") "真" else "假" }) { v ->
                    c.props["多行"] = when(v){"1","真","true"->"真"; else->"假"}; true
                }
            }
            "tabbar" -> {  // 导航栏：选项顺序对应界面
                rows += Row("选项", { c.options }) { v -> c.options = v; true }
                // A read-only help row: its value is fixed text, and its setter ignores input but
                // returns true, so confirming it still calls onDone.
                rows += Row("提示", { "用逗号分隔：页面1,页面2；顺序对应界面" }) { true }
            }
            "date", "time" -> {
                rows += Row("fontSize", { fmt(c.fontSize) }) { v -> c.fontSize = v.toFloatOrNull() ?: c.fontSize; true }
                rows += Row("color", { c.color }) { v -> c.color = v.ifBlank { "#111827" }; true }
            }
        }
        // Child 0 of box is the title added next; rebuildRows relies on that and rebuilds only the
        // children after it.
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12),dp(6),dp(12),dp(6)) }
        box.addView(TextView(act).apply { text = "控件属性 · ID:" + c.id.removePrefix("c"); textSize = 16f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.parseColor("#111827")); setPadding(dp(4),dp(8),dp(4),dp(10)) })
        // A one-element array, so the click handlers can change the selected index that
        // rebuildRows reads.
        val selRow = intArrayOf(0)
        fun rebuildRows() {
            // Keeps only the title. On the first call childCount is 1, so zero views are removed.
            // Each row then adds two children, the row itself and a 1dp divider.
            box.removeViews(1, box.childCount - 1)
            rows.forEachIndexed { i, r ->
                val row = LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(8), dp(7), dp(8), dp(7))
                    setBackgroundColor(if (i == selRow[0]) Color.parseColor("#eef2f7") else Color.WHITE)
                    setOnClickListener { 
                        // 选中行后弹对话框改值（类型/ID 不可改）
                        if (i == 0 || i == 1) { toast(act, "类型和ID不可修改"); return@setOnClickListener }
                        // Redraws first so the tapped row shows as selected. The code below still
                        // uses index i into rows, which rebuildRows never changes; it only
                        // replaces the views.
                        selRow[0] = i; rebuildRows()
                        if (rows[i].label == "显示模式") {
                            val opts = arrayOf("裁剪居中","拉伸","居中","适应","平铺")
                            // A value not in the list gives indexOf -1, which is raised to 0, so
                            // the picker opens on 裁剪居中.
                            val cur = opts.indexOf(rows[i].value()).coerceAtLeast(0)
                            AlertDialog.Builder(act).setTitle("显示模式").setSingleChoiceItems(opts, cur) { dd, w ->
                                if (rows[i].apply(opts[w])) { onDone(); rebuildRows() }
                                dd.dismiss()
                            }.setNegativeButton("取消", null).show(); return@setOnClickListener
                        }
                        val edit = EditText(act).apply { setText(rows[i].value()); setSingleLine(true)
                        if (rows[i].label == "width" || rows[i].label == "height") hint = "-1充满  -2自适应"
                        // These numeric labels get a signed decimal keyboard, so -1 and -2 can be
                        // typed for width and height; all other labels get plain text.
                        inputType = if (r.label in listOf("width","height","x","y","radius","fontSize","max","value")) android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
                                    else android.text.InputType.TYPE_CLASS_TEXT }
                        // On confirm the dialog closes whatever apply returns. A rejected value
                        // only shows the setter's toast and leaves the component and the rows as
                        // they were.
                        AlertDialog.Builder(act).setTitle("修改 ${r.label}").setView(edit).setPositiveButton("确定") { _, _ -> if (rows[i].apply(edit.text.toString())) { onDone(); rebuildRows() } }
                            .setNegativeButton("取消", null).show()
                    }
                }
                // The label column is fixed at 92dp and the value column takes the remaining
                // weight on a single line, so long values are cut off rather than wrapped.
                row.addView(TextView(act).apply { text = r.label; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.parseColor("#475569")); setPadding(0,0,dp(10),0) }, LinearLayout.LayoutParams(dp(92), ViewGroup.LayoutParams.WRAP_CONTENT))
                row.addView(TextView(act).apply { text = "="; textSize = 13f; setTextColor(Color.parseColor("#94a3b8")); setPadding(0,0,dp(10),0) })
                row.addView(TextView(act).apply { text = r.value(); textSize = 13f; setTextColor(Color.parseColor("#0f172a")); maxLines = 1 }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(TextView(act).apply { text = "›"; textSize = 16f; setTextColor(Color.parseColor("#cbd5e1")) })
                box.addView(row)
                box.addView(View(act).apply { setBackgroundColor(Color.parseColor("#eef2f7")); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { setMargins(dp(8),0,dp(8),0) } })
            }
        }
        rebuildRows()
        // The rows sit inside scroll(), which is capped at maxContentH, and the soft keyboard
        // starts hidden.
        AlertDialog.Builder(act).setView(scroll(box, act)).setNegativeButton("关闭", null).create().apply {
            window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }.show()
    }
    /**
     * Unknown type codes fall back to 组件.
     */
    fun typeCn(t: String) = when (t) {
        "text" -> "文本"; "image" -> "图片"; "button" -> "按钮"; "input" -> "输入框"
        "card" -> "卡片视图"; "switch" -> "开关"; "checkbox" -> "复选"; "radio" -> "单选"
        "seekbar" -> "滑块"; "spinner" -> "下拉框"; "progress" -> "加载条"
        "date" -> "日期"; "time" -> "时间"; "relative" -> "相对布局"; "vscroll" -> "垂直滚动"
        "hscroll" -> "水平滚动"; "grid" -> "网格布局"; "list" -> "列表"; "gridlist" -> "网格列表"
        "viewpager" -> "滑动窗体"; "webview" -> "网页视图"; "video" -> "视频"
        "layout" -> "线性布局"; "frame" -> "帧布局"; "roundimg" -> "圆形图片"
        "tabbar" -> "导航栏"
        else -> "组件"
    }
    /**
     * For example, "-2" stays -2, "0" becomes 1, "500" becomes 375 and "abc" keeps the old value.
     * Values of -1 or below pass through unclamped, which matches the -1/-2 hint shown in the
     * width and height editor.
     */
    private fun dim(v: String, old: Float): Float { val f = v.toFloatOrNull() ?: return old; return if (f <= -1f) f else f.coerceIn(1f, 375f) }
    // 给表单套个限高的 ScrollView，内容超出时可上下滚动
    private fun scroll(box: View, act: Activity): ScrollView =
        ScrollView(act).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxContentH(act)); addView(box) }

    /** 组件事件脚本：用通用编辑器改脚本，保存时同步到单击事件并回调 onDone */
    fun showScript(act: Activity, c: Comp, onDone: () -> Unit) {
        // Saving writes the same code to c.script and to the 单击 entry of c.events before calling
        // onDone. compNames is empty, so suggestions come only from the command list.
        showEventScript(act, "事件脚本 · ${c.name}", c.script,
            onSave = { code -> c.script = code; c.events["单击"] = code; onDone() },
            compNames = emptyList())
    }

    /** 通用易语言风格事件脚本编辑器。
     *  title=对话框标题；code=当前脚本；onSave=保存回调（已通过语法检查才调用）；compNames=变量/组件名补全候选。 */
    fun showEventScript(act: Activity, title: String, code: String, onSave: (String) -> Unit, compNames: List<String> = emptyList()) {
        // Both are lateinit because the toolbar click handlers refer to them before they exist.
        // dlg is assigned only near the end, and the handlers can run only once the dialog is
        // shown.
        lateinit var dlg: Dialog
        lateinit var et: WaveEditText
        // 全屏主体：顶部=标题工具栏，下方=编辑区+语句/符号工具
        val full = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(6), dp(14), dp(8)) }
        // 顶部第一行：标题 + 取消/检查/保存
        full.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0,0,0,dp(4))
            addView(TextView(act).apply { text=title; textSize=15f; typeface=Typeface.DEFAULT_BOLD; setTextColor(Color.parseColor("#111827")) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Cancel closes the dialog without running the check and without saving.
            addView(TextView(act).apply { text="取消"; textSize=13f; setTextColor(Color.parseColor("#64748b")); setPadding(dp(12),dp(8),dp(12),dp(8)); setOnClickListener { dlg.dismiss() } })
            // Check runs the same Engine.check as Save but never calls onSave; a new Engine is
            // built on each tap.
            addView(TextView(act).apply { text="检查"; textSize=13f; setTextColor(Color.parseColor("#64748b")); setPadding(dp(12),dp(8),dp(12),dp(8)); setOnClickListener {
                // Sets errorLine to 0 when the check finds no error.
                val err = Engine().check(et.text.toString(), Engine.KNOWN_FUNCS); et.errorLine = if (err==null) 0 else lineOfErr(err); et.invalidate()
                if (err==null) toast(act, "语法正确") else toast(act, err)
            } })
            addView(TextView(act).apply { text="保存"; textSize=13f; typeface=Typeface.DEFAULT_BOLD; setTextColor(Color.parseColor("#0f766e")); setPadding(dp(12),dp(8),dp(12),dp(8)); setOnClickListener {
                // Saving happens only when check returns null. On an error the message is toasted,
                // errorLine is set from it, and the dialog stays open.
                val txt = et.text.toString(); val err = Engine().check(txt, Engine.KNOWN_FUNCS)
                et.errorLine = if (err==null) 0 else lineOfErr(err); et.invalidate()
                if (err==null) { onSave(txt); toast(act,"脚本已保存，点「运行」测试"); dlg.dismiss() } else toast(act, err)
            } })
        })
        // 正文：编辑区（行号 | 代码），下方是补全、语句、符号
        val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(4), 0, 0); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) }
        full.addView(body)
        // Inside body, the editor row also has weight 1, so the editor grows while the
        // suggestions, tool rows and help below keep their wrapped or fixed heights.
        val editRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f); setBackgroundColor(Color.parseColor("#f8fafc")) }
        body.addView(editRow)
        // 行号列
        val lineNo = TextView(act).apply { text="1"; textSize=13f; setGravity(Gravity.TOP or Gravity.END); setTextColor(Color.parseColor("#94a3b8")); typeface=Typeface.MONOSPACE; setPadding(dp(4),dp(10),dp(6),dp(8)); setBackgroundColor(Color.parseColor("#f1f5f9")); layoutParams = LinearLayout.LayoutParams(dp(34), ViewGroup.LayoutParams.MATCH_PARENT) }
        // The line number column is 34dp wide and top-aligned; updateLineNo fills it.
        editRow.addView(lineNo)
        et = WaveEditText(act).apply {
            // The plain code set here is replaced by its highlighted copy once the ref exists.
            setText(code); gravity=Gravity.TOP or Gravity.START; inputType=android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            textSize=14f; typeface=Typeface.MONOSPACE
            setPadding(dp(10),dp(8),dp(10),dp(8)); background=null
            hint="""提示("你好")
设置文本(文本1,"已点击")"""
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        }
        editRow.addView(et)
        // KEYS only drives highlight coloring. Names that can be inserted from elsewhere but are
        // missing here, such as 设置属性, appear uncolored.
        val KEYS = listOf("提示","打印","设置文本","设置颜色","设置背景","隐藏","显示","跳转","获取文本","设置值","获取值","跳转界面","运行源码","如果","重复","当","跳出","继续","并且","或者","不是","注释","等待","振动","复制","获取剪贴板","打电话","发短信","退出应用","返回上一页","播放音乐","停止音乐","字符长度","截取字符","查找字符","替换字符","转大写","转小写","去除空格","随机数","取整","四舍五入","取绝对值","转换数字","当前时间","创建数组","取数组","改数组","数组长度","正则匹配","正则替换","转编码","转中文","取json值","删除文件","文件存在","文件大小","读取文件","写入文件","文件列表","复制文件","移动文件","SD卡目录","打开文件","下载文件","获取网页","屏幕宽","屏幕高","设备型号","设备系统","横屏","竖屏","状态栏颜色","隐藏状态栏","显示状态栏","隐藏键盘","打开应用","卸载应用","打开设置","通知","朗读")
        // 补全用的命令库：(命令名, 插入的写法)
        val cmdLib = listOf(
            "提示" to "提示(\"\")", "打印" to "打印(\"\")", "设置文本" to "设置文本(组件名,\"\")", "设置颜色" to "设置颜色(组件名,颜色)",
            "设置背景" to "设置背景(组件名,颜色)", "隐藏" to "隐藏(组件名)", "显示" to "显示(组件名)", "跳转" to "跳转(\"https://\")",
            "获取文本" to "获取文本(组件名)", "设置值" to "设置值(组件名,数值)", "设置属性" to "设置属性(组件名,属性,值)", "获取属性" to "获取属性(组件名,属性)",
            "获取值" to "获取值(组件名)", "跳转界面" to "跳转界面(界面名)", "运行源码" to "运行源码(文件名)", "如果" to "如果(条件){}",
            "重复" to "重复(次数){}", "当" to "当(条件){}", "跳出" to "跳出", "继续" to "继续", "注释" to "//",
            "并且" to "并且", "或者" to "或者", "不是" to "不是", "等待" to "等待(毫秒)", "定时器" to "定时器(毫秒)",
            "停止定时器" to "停止定时器()", "振动" to "振动(毫秒)", "复制" to "复制(\"\")", "获取剪贴板" to "获取剪贴板()",
            "打电话" to "打电话(\"10086\")", "发短信" to "发短信(\"10086\",\"内容\")", "退出应用" to "退出应用", "返回上一页" to "返回上一页",
            "播放音乐" to "播放音乐(\"https://\")", "停止音乐" to "停止音乐",
            "字符长度" to "字符长度(\"\")", "截取字符" to "截取字符(\"\",起始,个数)", "查找字符" to "查找字符(\"\",\"\")", "替换字符" to "替换字符(\"\",\"\",\"\")",
            "转大写" to "转大写(\"\")", "转小写" to "转小写(\"\")", "去除空格" to "去除空格(\"\")", "随机数" to "随机数(1,100)",
            "取整" to "取整(数值)", "四舍五入" to "四舍五入(数值)", "取绝对值" to "取绝对值(数值)", "转换数字" to "转换数字(\"\")", "当前时间" to "当前时间()",
            "创建数组" to "创建数组(1,2,3)", "取数组" to "取数组(数组,序号)", "改数组" to "改数组(数组,序号,新值)", "数组长度" to "数组长度(数组)",
            "正则匹配" to "正则匹配(\"内容\",\"规则\")", "正则替换" to "正则替换(\"内容\",\"规则\",\"新的\")", "转编码" to "转编码(\"你\")", "转中文" to "转中文(\"%E4%BD%A0\")",
            "取json值" to "取json值(json,键)", "删除文件" to "删除文件(路径)", "文件存在" to "文件存在(路径)", "文件大小" to "文件大小(路径)",
            "读取文件" to "读取文件(路径)", "写入文件" to "写入文件(路径,\"内容\")", "文件列表" to "文件列表(目录)", "复制文件" to "复制文件(源,目标)",
            "移动文件" to "移动文件(源,目标)", "创建目录" to "创建目录(路径)", "SD卡目录" to "SD卡目录()", "打开文件" to "打开文件(路径)",
            "下载文件" to "下载文件(网址,保存路径)", "获取网页" to "获取网页(网址)",
            "网络请求" to "网络请求(\"GET\",\"网址\",\"成功代码\",\"失败代码\")",
            "ws连接" to "ws连接(\"ws://地址\",\"成功代码\",\"收到消息代码\",\"断开代码\")", "ws发送" to "ws发送(\"内容\")", "ws关闭" to "ws关闭()",
            "屏幕宽" to "屏幕宽()", "屏幕高" to "屏幕高()", "设备型号" to "设备型号()", "设备系统" to "设备系统()", "横屏" to "横屏", "竖屏" to "竖屏",
            "状态栏颜色" to "状态栏颜色(\"#23725d\")", "隐藏状态栏" to "隐藏状态栏", "显示状态栏" to "显示状态栏", "隐藏键盘" to "隐藏键盘(组件名)",
            "打开应用" to "打开应用(包名)", "卸载应用" to "卸载应用(包名)", "打开设置" to "打开设置", "通知" to "通知(标题,内容)", "朗读" to "朗读(\"你好\")"
        )
        // 补全：输入时在编辑区下方列出候选，点一下自动填命令模板/组件名
        val suggBox = LinearLayout(act).apply { orientation=LinearLayout.VERTICAL; visibility=View.GONE }
        // The suggestion list sits right under the editor row and stays gone until refreshSugg
        // finds a hit.
        body.addView(suggBox)
        // The script editor's members (refreshSugg, updateLineNo, highlight) read the editor through this ref.
        val etRef = Ref.ObjectRef<WaveEditText>().apply { element = et }
        // Highlights the initial code and fills in the line numbers once. The watcher added next
        // receives the same ref, box, lists and line number view that refreshSugg and updateLineNo
        // take.
        et.setText(highlight(KEYS, code)); updateLineNo(etRef, lineNo)
        et.addTextChangedListener(EventScriptWatcher(etRef, suggBox, cmdLib, compNames, act, lineNo, KEYS))
        // 语句区标题 + 横向命令条
        body.addView(TextView(act).apply { text="▍语句（点一下插入，自动换行）"; textSize=11f; setTextColor(Color.parseColor("#0f766e")); setPadding(0,dp(6),0,dp(3)) })
        val stmtScroll = HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false }
        val stmtRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        stmtScroll.addView(stmtRow)
        body.addView(stmtScroll)
        // 命令库：分类 → (命令名, 插入的写法), 点一下=插入语句
        val stmtCmds = linkedMapOf(
            "常用" to listOf("提示" to "提示(\"\")","设置文本" to "设置文本(组件名,\"\")","如果" to "如果(条件){}","重复" to "重复(次数){}","设置值" to "设置值(组件名,数值)","获取值" to "获取值(组件名)","跳转界面" to "跳转界面(界面名)","等待" to "等待(1000)","随机数" to "随机数(1,100)","当前时间" to "当前时间()","创建数组" to "创建数组(1,2,3)","网络请求" to "网络请求(\"GET\",\"网址\",\"成功代码\",\"失败代码\")"),
            "流程" to listOf("如果" to "如果(条件){}","否则" to "否则{}","重复" to "重复(次数){}","当" to "当(条件){}","跳出" to "跳出","继续" to "继续","注释" to "//","运行源码" to "运行源码(文件名)"),
            "显示" to listOf("提示" to "提示(\"\")","打印" to "打印(\"\")","设置文本" to "设置文本(组件名,\"\")","设置颜色" to "设置颜色(组件名,颜色)","设置背景" to "设置背景(组件名,颜色)","隐藏" to "隐藏(组件名)","显示" to "显示(组件名)","设置属性" to "设置属性(组件名,属性,值)","获取属性" to "获取属性(组件名,属性)","获取文本" to "获取文本(组件名)"),
            "输入" to listOf("设置值" to "设置值(组件名,数值)","获取值" to "获取值(组件名)","输入" to "输入(\"提示\")"),
            "跳转" to listOf("跳转" to "跳转(\"https://\")","跳转界面" to "跳转界面(界面名)","打开应用" to "打开应用(包名)","打开设置" to "打开设置","退出应用" to "退出应用","返回上一页" to "返回上一页"),
            "数据" to listOf("创建数组" to "创建数组(1,2,3)","取数组" to "取数组(数组,0)","改数组" to "改数组(数组,序号,新值)","数组长度" to "数组长度(数组)","取json值" to "取json值(json,键)"),
            "文本" to listOf("字符长度" to "字符长度(\"\")","截取字符" to "截取字符(\"\",1,3)","查找字符" to "查找字符(\"\",\"\")","替换字符" to "替换字符(\"\",\"\",\"\")","转大写" to "转大写(\"\")","转小写" to "转小写(\"\")","去除空格" to "去除空格(\"\")","正则匹配" to "正则匹配(\"\",\"\\\\d+\")","正则替换" to "正则替换(\"\",\"\",\"\")","转编码" to "转编码(\"你\")","转中文" to "转中文(\"%E4%BD%A0\")"),
            "数学" to listOf("随机数" to "随机数(1,100)","取整" to "取整(数值)","四舍五入" to "四舍五入(数值)","取绝对值" to "取绝对值(数值)","转换数字" to "转换数字(\"\")"),
            "文件" to listOf("写入文件" to "写入文件(路径,\"内容\")","读取文件" to "读取文件(路径)","文件存在" to "文件存在(路径)","文件列表" to "文件列表(目录)","文件大小" to "文件大小(路径)","删除文件" to "删除文件(路径)","复制文件" to "复制文件(源,目标)","移动文件" to "移动文件(源,目标)","SD卡目录" to "SD卡目录()","打开文件" to "打开文件(路径)"),
            "网络" to listOf("网络请求" to "网络请求(\"GET\",\"网址\",\"成功代码\",\"失败代码\")","ws连接" to "ws连接(\"ws://地址\",\"成功代码\",\"收到消息代码\",\"断开代码\")","ws发送" to "ws发送(\"内容\")","ws关闭" to "ws关闭()","下载文件" to "下载文件(网址,路径)","获取网页" to "获取网页(网址)"),
            "系统" to listOf("屏幕宽" to "屏幕宽()","屏幕高" to "屏幕高()","设备型号" to "设备型号()","设备系统" to "设备系统()","横屏" to "横屏","竖屏" to "竖屏","状态栏颜色" to "状态栏颜色(\"#23725d\")","隐藏状态栏" to "隐藏状态栏","显示状态栏" to "显示状态栏","隐藏键盘" to "隐藏键盘(组件名)","通知" to "通知(标题,内容)","朗读" to "朗读(\"你好\")","振动" to "振动(200)","复制" to "复制(\"\")","获取剪贴板" to "获取剪贴板()","打电话" to "打电话(\"10086\")","发短信" to "发短信(\"10086\",\"内容\")","播放音乐" to "播放音乐(\"https://\")","停止音乐" to "停止音乐")
        )
        // Help text keyed by button label; showCat shows 暂无说明 for a label that has no entry here.
        val stmtHelp = linkedMapOf(
            "提示" to "弹出提示框显示一行文字\n用法：提示(\"你好\")",
            "设置文本" to "修改组件的显示文字\n用法：设置文本(文本1,\"新内容\")",
            "如果" to "条件成立才执行块内代码\n用法：如果(条件){...}否则{...}",
            "重复" to "按次数循环执行块内代码\n用法：重复(次数){...}",
            "设置值" to "给组件设数值（进度条/滑块/开关）\n用法：设置值(进度1,50)",
            "获取值" to "取组件的当前值（开关真假/滑块数值）\n用法：x = 获取值(开关1)",
            "跳转界面" to "切换到另一个界面\n用法：跳转界面(界面名)",
            "等待" to "暂停执行指定毫秒数\n用法：等待(1000)",
            "随机数" to "取一个随机整数\n用法：随机数(1,100)",
            "当前时间" to "取当前时间文本\n用法：当前时间()",
            "创建数组" to "新建一个数组\n用法：arr = 创建数组(1,2,3)",
            "网络请求" to "请求网址，结果放变量「网络返回」\n用法：网络请求(\"GET\",\"网址\",\"成功代码\",\"失败代码\")",
            "否则" to "如果的另一个分支\n用法：如果(条件){...}否则{...}",
            "当" to "条件成立就一直循环\n用法：当(条件){...}",
            "跳出" to "跳出当前循环\n用法：跳出",
            "继续" to "跳过本次，进下一次循环\n用法：继续",
            "注释" to "说明文字，不执行\n用法：// 注释 或 # 注释",
            "运行源码" to "运行项目里的源码文件\n用法：运行源码(文件名)",
            "打印" to "在输出区打印一行\n用法：打印(\"内容\")",
            "设置颜色" to "改组件文字颜色\n用法：设置颜色(文本1,\"#ff0000\")",
            "设置背景" to "改组件背景颜色\n用法：设置背景(按钮1,\"#eef2ff\")",
            "隐藏" to "隐藏组件\n用法：隐藏(组件名)",
            "显示" to "显示组件\n用法：显示(组件名)",
            "设置属性" to "设置组件任意属性（如图片 src）\n用法：设置属性(图片1,\"src\",\"https://...\")",
            "获取属性" to "取组件的属性值\n用法：x = 获取属性(图片1,\"src\")",
            "获取文本" to "取输入框里的文字\n用法：x = 获取文本(输入框1)",
            "输入" to "弹出输入框让用户输入\n用法：x = 输入(\"请输入\")",
            "跳转" to "打开网页\n用法：跳转(\"https://...\")",
            "打开应用" to "打开另一个应用\n用法：打开应用(包名)",
            "打开设置" to "打开系统设置\n用法：打开设置",
            "退出应用" to "退出当前应用\n用法：退出应用",
            "返回上一页" to "返回上一个界面\n用法：返回上一页",
            "取数组" to "取数组指定位置的值\n用法：x = 取数组(arr,0)",
            "改数组" to "修改数组某位置的值\n用法：改数组(arr,0,\"新值\")",
            "数组长度" to "数组的元素个数\n用法：n = 数组长度(arr)",
            "取json值" to "从 JSON 文本取某个键的值\n用法：x = 取json值(json,\"键\")",
            "字符长度" to "文字的字数\n用法：n = 字符长度(\"你好\")",
            "截取字符" to "截取一段文字\n用法：截取字符(\"你好世界\",0,2)",
            "查找字符" to "查找文字位置，找不到返回 -1\n用法：n = 查找字符(\"abc\",\"b\")",
            "替换字符" to "把文字里的某段替换掉\n用法：替换字符(\"abc\",\"b\",\"x\")",
            "转大写" to "字母转大写\n用法：转大写(\"hello\")",
            "转小写" to "字母转小写\n用法：转小写(\"HELLO\")",
            "去除空格" to "去掉文字首尾空格\n用法：去除空格(\"  hi  \")",
            "创建目录" to "新建文件夹（含上级目录）\n用法：创建目录(\"/storage/emulated/0/Download/我的文件夹\")",
            "正则匹配" to "按规则匹配第一段\n用法：正则匹配(\"abc123\",\"\\\\d+\")",
            "正则替换" to "按规则替换\n用法：正则替换(\"a1b2\",\"\\d\",\"X\")",
            "转编码" to "中文转 URL 编码\n用法：转编码(\"你好\")",
            "转中文" to "URL 编码转中文\n用法：转中文(\"%E4%BD%A0\")",
            "取整" to "小数向下取整\n用法：取整(3.7)",
            "四舍五入" to "四舍五入取整\n用法：四舍五入(3.5)",
            "取绝对值" to "取绝对值\n用法：取绝对值(-9)",
            "转换数字" to "文字转数字，失败为 0\n用法：转换数字(\"12.5\")",
            "写入文件" to "写入文本到文件\n用法：写入文件(路径,\"内容\")",
            "读取文件" to "读取文件的文本\n用法：读取文件(路径)",
            "文件存在" to "判断文件是否存在\n用法：如果(文件存在(路径)){...}",
            "文件列表" to "列出目录下所有文件\n用法：文件列表(目录)",
            "文件大小" to "文件的字节数\n用法：n = 文件大小(路径)",
            "删除文件" to "删除文件\n用法：删除文件(路径)",
            "复制文件" to "复制文件\n用法：复制文件(源,目标)",
            "移动文件" to "移动文件\n用法：移动文件(源,目标)",
            "SD卡目录" to "SD 卡根目录路径\n用法：SD卡目录()",
            "打开文件" to "用系统应用打开文件\n用法：打开文件(路径)",
            "ws连接" to "连接 WebSocket，收到内容在「消息内容」\n用法：ws连接(\"wss://地址\",\"成功代码\",\"收到代码\",\"断开代码\")",
            "ws发送" to "通过 WebSocket 发送消息\n用法：ws发送(\"内容\")",
            "ws关闭" to "关闭 WebSocket 连接\n用法：ws关闭()",
            "下载文件" to "下载文件到本地\n用法：下载文件(网址,保存路径)",
            "获取网页" to "取网页源码文本\n用法：x = 获取网页(网址)",
            "屏幕宽" to "屏幕宽度像素\n用法：屏幕宽()",
            "屏幕高" to "屏幕高度像素\n用法：屏幕高()",
            "设备型号" to "手机型号\n用法：设备型号()",
            "设备系统" to "安卓版本号\n用法：设备系统()",
            "横屏" to "屏幕转横屏\n用法：横屏",
            "竖屏" to "屏幕转竖屏\n用法：竖屏",
            "状态栏颜色" to "改状态栏颜色\n用法：状态栏颜色(\"#23725d\")",
            "隐藏状态栏" to "隐藏顶部状态栏\n用法：隐藏状态栏",
            "显示状态栏" to "显示顶部状态栏\n用法：显示状态栏",
            "隐藏键盘" to "收起输入法\n用法：隐藏键盘(输入框1)",
            "通知" to "发一条系统通知\n用法：通知(标题,内容)",
            "朗读" to "语音朗读文字\n用法：朗读(\"你好\")",
            "振动" to "手机振动\n用法：振动(200)",
            "复制" to "复制文字到剪贴板\n用法：复制(\"内容\")",
            "获取剪贴板" to "取剪贴板里的文字\n用法：x = 获取剪贴板()",
            "打电话" to "打开拨号界面\n用法：打电话(\"10086\")",
            "发短信" to "打开短信发送界面\n用法：发短信(\"10086\",\"内容\")",
            "播放音乐" to "播放音频（支持网络地址）\n用法：播放音乐(\"https://...\")",
            "停止音乐" to "停止播放音乐\n用法：停止音乐"
        )
        // 分类标签行
        val catRow = HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false }
        val catInner = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        catRow.addView(catInner)
        body.addView(catRow)
        // 命令展示区（点一下插入）
        val cmdBox = FlowLayout(act)
        // The command buttons scroll inside a fixed 148dp area, so a large category keeps the same
        // height on screen.
        val cmdScroll = ScrollView(act).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(148)); isVerticalScrollBarEnabled = true }
        cmdScroll.addView(cmdBox)
        body.addView(cmdScroll)
        // 帮助说明框
        val helpTv = TextView(act).apply {
            // Placeholder text shown until a command button is tapped; showCat then replaces it
            // with that command's help.
            text = "点上方语句按钮，这里显示它的用法"
            setTextSize(12f)
            setPadding(dp(8),dp(6),dp(8),dp(6))
            setTextColor(Color.parseColor("#1d4ed8"))
            background = android.graphics.drawable.GradientDrawable().apply { cornerRadius = dp(6).toFloat(); setColor(Color.parseColor("#eff6ff")); setStroke(dp(1), Color.parseColor("#93c5fd")) }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) }
        }
        body.addView(helpTv)
        // Must run after etRef, catInner and helpTv exist. showCat returns without drawing if the
        // ref is empty, and here it fills both the tab row and the command buttons for 常用.
        showCat("常用", cmdBox, stmtCmds, act, catInner, helpTv, stmtHelp, etRef)
        body.addView(TextView(act).apply { text="▍符号"; textSize=11f; setTextColor(Color.parseColor("#7c3aed")); setPadding(0,dp(2),0,dp(3)) })
        val symScroll = HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false }
        val symRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        symScroll.addView(symRow)
        body.addView(symScroll)
        // The last chip, 删1字, deletes instead of inserting; every other chip inserts its symbol at
        // the caret through ins.
        for (sym in listOf("→","{","}","(",")",";","\"","=","+","-","*","/","|","&","[","]","删1字")) symRow.addView(chip(act, sym) {
            // Deletes the one character before the caret and moves the caret back. With the caret
            // at 0, or no selection (-1, raised to 0), nothing happens.
            if (sym=="删1字") { val st=et.selectionStart.coerceAtLeast(0); if (st>0){ et.text.delete(st-1,st); et.setSelection(st-1) } } else ins(et, sym)
        })
        // 语法速记
        body.addView(TextView(act).apply { text="变量：n=0　逻辑：并且/或者/不是　注释：//或#"; textSize=11f; setTextColor(Color.parseColor("#94a3b8")); setPadding(0,dp(3),0,0) })
        // The no-title feature has to be requested before setContentView.
        dlg = Dialog(act).apply { requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(full) }
        // The dialog fills the width and 96% of the screen height and is pinned to the top. The
        // keyboard starts hidden and the window background is plain white.
        dlg.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (act.resources.displayMetrics.heightPixels * 0.96).toInt())
        dlg.window?.setGravity(Gravity.TOP)
        dlg.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        dlg.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.WHITE))
        dlg.show()
    }

    // 按 et 的行数刷新行号
    fun updateLineNo(etRef: Ref.ObjectRef<WaveEditText>, lineNo: TextView) {
        // Does nothing when the ref holds no editor.
        val et = etRef.element ?: return
        // Counts lines, with a minimum of one: an empty script gives 1, and "a\nb\n" gives 3
        // because the trailing newline starts an empty line, so the column reads 1, 2, 3 on
        // separate lines.
        val n = et.text.toString().lines().size.coerceAtLeast(1)
        lineNo.text = (1..n).joinToString("\n") { "$it" }
    }
    // 高亮：引号字符串→绿；关键字→蓝色粗体
    fun highlight(keys: List<String>, s: String): android.text.SpannableString {
        val sp = android.text.SpannableString(s)
        try {
            // The first pass colors each pair of double quotes green, quotes included, and resumes
            // after the closing quote. An unmatched final quote ends the pass and leaves its text
            // uncolored. In 提示("你好") the span covers indices 3 through 6.
            var i=0; while (i<s.length) { val q=s.indexOf('"',i); if (q<0) break; val q2=s.indexOf('"',q+1); if (q2<0) break
                sp.setSpan(android.text.style.ForegroundColorSpan(Color.parseColor("#16a34a")), q, q2+1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); i=q2+1 }
            // The second pass marks every occurrence of each key blue and bold, even inside
            // strings and inside longer keys, so in 显示状态栏 both 显示 and 显示状态栏 get spans. An
            // exception stops the work, and the spans set so far are still returned.
            for (k in keys) { var idx=s.indexOf(k); while(idx>=0){ sp.setSpan(android.text.style.ForegroundColorSpan(Color.parseColor("#2563eb")), idx, idx+k.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); sp.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), idx, idx+k.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); idx=s.indexOf(k, idx+k.length) } }
        } catch(e: Exception) {}
        return sp
    }
    /**
     * Builds suggestion buttons for the word before the caret, and hides the list when there is no
     * word or no match.
     */
    fun refreshSugg(etRef: Ref.ObjectRef<WaveEditText>, suggBox: LinearLayout, cmdLib: List<Pair<String, String>>, compNames: List<String>, act: Activity) {
        val et = etRef.element ?: return
        val txt = et.text.toString(); val pos = et.selectionStart.coerceAtLeast(0)
        // Walks back from the caret over letters and digits, which include Chinese characters. In
        // "设置 ws" with the caret at the end, the word is ws. A caret of -1 is treated as 0.
        var s = pos; while(s>0 && Character.isLetterOrDigit(txt[s-1])) s--
        val word = txt.substring(s, pos).trim(); if (word.length<1) { suggBox.visibility=View.GONE; return }
        // The lowercase form is used only for matching pinyin initials, since py lowercases ASCII
        // letters; Chinese prefixes are matched against the word as typed. For example, SD matches
        // SD卡目录 because py turns that name into sd followed by more initials, and ws matches ws连接,
        // ws发送 and ws关闭.
        val w = word.lowercase()
        // 命令库(中文/拼音首字母) + 组件名 合并候选
        val hits = cmdLib.filter { py(it.first).startsWith(w) || it.first.startsWith(word) }.toMutableList()
        // Component names are added after the commands, with the name itself as the text to
        // insert.
        for (n in compNames) if (py(n).startsWith(w) || n.startsWith(word)) hits += n to n
        if (hits.isEmpty()) { suggBox.visibility=View.GONE; return }
        suggBox.removeAllViews()
        // Only the first six hits are shown, with commands ahead of component names.
        for ((label, snip) in hits.take(6)) {
            suggBox.addView(TextView(act).apply {
                text="  $label  "; textSize=13f; setTextColor(Color.parseColor("#0f766e"))
                background=android.graphics.drawable.GradientDrawable().apply { cornerRadius=dp(6).toFloat(); setColor(Color.parseColor("#f0fdf4")); setStroke(dp(1), Color.parseColor("#bbf7d0")) }
                setPadding(dp(8),dp(5),dp(8),dp(5))
                // Replaces the typed word (s to pos, captured when the list was built) with the
                // template and puts the caret right after it.
                setOnClickListener { et.text.replace(s, pos, snip); et.setSelection(s+snip.length); suggBox.visibility=View.GONE }
                layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin=dp(3) }
            })
        }
        suggBox.visibility=View.VISIBLE
    }
    /**
     * Inserts at the caret, or at 0 when there is no selection, and moves the caret past the
     * inserted text.
     */
    private fun ins(et: WaveEditText, s: String) { val st = et.selectionStart.coerceAtLeast(0); et.text.insert(st, s); et.setSelection(st+s.length) }
    /** 语句分类标签：把 [cat] 类的命令填进 [cmdBox]，并重画分类标签行。 */
    private fun showCat(cat: String, cmdBox: FlowLayout, stmtCmds: LinkedHashMap<String, List<Pair<String, String>>>, act: Activity, catInner: LinearLayout, helpTv: TextView, stmtHelp: LinkedHashMap<String, String>, etRef: Ref.ObjectRef<WaveEditText>) {
        // Skips drawing without any message when the ref is empty.
        val et = etRef.element ?: return
        cmdBox.removeAllViews()
        // A category missing from stmtCmds shows no buttons. The loop variable fmt shadows the
        // object's fmt(Float) inside this loop.
        for ((lbl, fmt) in (stmtCmds[cat] ?: emptyList())) {
            cmdBox.addView(TextView(act).apply {
                text = lbl; textSize = 13f; setPadding(dp(10),dp(6),dp(10),dp(6))
                setTextColor(Color.parseColor("#0f766e"))
                background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(Color.parseColor("#ecfdf5")); setStroke(dp(1), Color.parseColor("#99f6e4")) }
                // Each tap inserts the template plus a newline and shows that label's help text.
                setOnClickListener { ins(et, fmt+"\n"); helpTv.text = stmtHelp[lbl] ?: "暂无说明" }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(6); bottomMargin = dp(5) }
            })
        }
        // The tab row is rebuilt on every call so that only the chosen category is drawn filled.
        // Each tab gets its own CategoryClickListener holding the shared views and ref.
        catInner.removeAllViews()
        for (cat2 in stmtCmds.keys) catInner.addView(TextView(act).apply {
            text = cat2; textSize = 12f; setPadding(dp(10),dp(5),dp(10),dp(5))
            setTextColor(if (cat2 == cat) Color.WHITE else Color.parseColor("#0f766e"))
            background = android.graphics.drawable.GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(if (cat2 == cat) Color.parseColor("#0f766e") else Color.parseColor("#f0fdf4")); setStroke(dp(1), Color.parseColor("#99f6e4")) }
            setOnClickListener(CategoryClickListener(cat2, cmdBox, stmtCmds, act, catInner, helpTv, stmtHelp, etRef))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(5); bottomMargin = dp(4) }
        })
    }
    /** 分类标签被点（CategoryClickListener）：显示该分类的命令。 */
    fun onCategoryClick(cat: String, cmdBox: FlowLayout, stmtCmds: LinkedHashMap<String, List<Pair<String, String>>>, act: Activity, catInner: LinearLayout, helpTv: TextView, stmtHelp: LinkedHashMap<String, String>, etRef: Ref.ObjectRef<WaveEditText>, view: View) {
        // Delegates to showCat, which redraws both the command buttons and the tab row for cat.
        showCat(cat, cmdBox, stmtCmds, act, catInner, helpTv, stmtHelp, etRef)
    }

    /** 界面管理：点了第 [index] 行 → 弹出 切换/改名/删除。[curIdx] 是当前界面下标，[action] 在改动后刷新列表与编辑器。 */
    fun onItemClick(index: Int, activity: Activity, curIdx: Ref.IntRef, screens: MutableList<Screen>, layout: LinearLayout, action: () -> Unit, view: View) {
        // The title falls back to 界面 when index is out of range. The item handler receives the
        // same list, items array and index ref.
        val items = arrayOf("切换", "改名", "删除")
        AlertDialog.Builder(activity).setTitle(screens.getOrNull(index)?.name ?: "界面")
            .setItems(items, DialogItemClickListener(screens, index, items, action, layout, activity, curIdx)).show()
    }
    fun onDialogItemClick(screens: MutableList<Screen>, index: Int, items: Array<String>, action: () -> Unit, layout: LinearLayout, activity: Activity, curIdx: Ref.IntRef, di: DialogInterface, i: Int) {
        // The screen is looked up again, so a stale index left after the list changed does
        // nothing.
        val s = screens.getOrNull(index) ?: return
        // The choice is matched by its label through items[i], so the order of items only affects
        // how the menu is displayed.
        when (items[i]) {
            "切换" -> { curIdx.element = index; action() }
            "改名" -> {
                val edit = EditText(activity).apply { setText(s.name); setSingleLine(true) }
                AlertDialog.Builder(activity).setTitle("改名").setView(edit).setPositiveButton("确定") { _, _ ->
                    val v = edit.text.toString().trim()
                    // Screens are compared by identity, so keeping a screen's own name is allowed,
                    // while a name held by another screen is rejected. The trimmed value is what
                    // gets stored.
                    if (v.isBlank() || screens.any { it !== s && it.name == v }) toast(activity, "名称不能为空或重复") else { s.name = v; action() }
                }.setNegativeButton("取消", null).show()
            }
            "删除" -> {
                // The last screen stays; the current index follows the screens that moved up.
                if (screens.size <= 1) { toast(activity, "至少保留一个界面"); return }
                screens.removeAt(index)
                // Examples with screens A, B, C: current 2 and delete 0 gives 1, still C; current
                // 2 and delete 2 gives 1, now B; current 0 and delete 0 keeps 0, now B; current 0
                // and delete 1 keeps 0.
                if (curIdx.element > index || curIdx.element >= screens.size) curIdx.element--
                action()
            }
        }
    }

    /**
     * Builds a pill-shaped, tappable text chip with the same look as the command buttons and runs
     * onClick on each tap.
     */
    private fun chip(act: Activity, text:String, onClick:()->Unit) = TextView(act).apply { this.text=text; textSize=12f; setPadding(dp(10),dp(6),dp(10),dp(6)); setTextColor(Color.parseColor("#0f766e")); background=android.graphics.drawable.GradientDrawable().apply { cornerRadius=dp(8).toFloat(); setColor(Color.parseColor("#ecfdf5")); setStroke(dp(1), Color.parseColor("#99f6e4")) }; setOnClickListener{ onClick() }; layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply{ rightMargin=dp(6); bottomMargin=dp(5) } }

    // 字符→首字母：英文字母转小写，数字原样，汉字按 GB2312 编码查 PY_BOUNDS
    private fun firstLetter(ch: Char): Char {
        // ASCII letters come back lowercase, so initials and typed text compare without regard to
        // case; digits pass through unchanged.
        if (ch in 'a'..'z' || ch in 'A'..'Z') return ch.lowercaseChar()
        if (ch in '0'..'9') return ch
        // GB2312 首字节 ≥0xB0、次字节 ≥0xA1 的双字节字符按汉字处理
        val b = try { ch.toString().toByteArray(Charset.forName("GB2312")) } catch (e: Exception) { return ch }
        // Characters that don't become exactly two bytes in GB2312 stay unchanged.
        if (b.size != 2) return ch
        val hi = b[0].toInt() and 0xff
        val lo = b[1].toInt() and 0xff
        // Only the level-1 hanzi area (B0A1–D7F9) is ordered by pinyin; other characters stay
        // unchanged.
        if (hi < 0xb0 || hi > 0xd7 || lo < 0xa1) return ch
        // The last bound at or below the character's code gives its initial, so 提 (CCE1) gives 't'.
        val code = ((hi shl 8) or lo) - 65536
        // Scans from the last bound downward, so the first bound not above code selects the letter
        // at the same index.
        for (i in PY_BOUNDS.indices.reversed()) if (code >= PY_BOUNDS[i]) return PY_LETTERS[i]
        return ch
    }
    // 中文→拼音首字母串
    private fun py(s: String) = String(s.map { firstLetter(it) }.toCharArray())

}

/**
 * Returns N from the first 第N行 in an Engine.check message. It returns 0 when there is no match or
 * the digits don't fit in an Int, so "第3行：…" gives 3.
 */
fun lineOfErr(msg: String): Int {
    val m = Regex("第(\\d+)行").find(msg)
    return m?.groupValues?.get(1)?.toIntOrNull() ?: 0
}
