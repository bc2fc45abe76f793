package com.welmevex.builder

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.text.InputType
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 组件 → 真实视图，画布（编辑器）和运行预览共用。尺寸以设计稿 dp 计（375×667），-1 充满，-2 自适应。
 * [rt] 为空时是编辑器画布：输入类控件不抢焦点，视频只画占位。[onView] 收到每个组件和它的视图。
 */
object CompViews {
    /** 设计稿 dp → 像素 */
    fun px(act: Activity, v: Float) = (v * act.resources.displayMetrics.density).toInt()
    private fun size(act: Activity, v: Float) = if (v <= -2f) ViewGroup.LayoutParams.WRAP_CONTENT else if (v <= -1f) ViewGroup.LayoutParams.MATCH_PARENT else px(act, v)
    fun bgOf(act: Activity, c: Comp) = GradientDrawable().apply { setColor(UiDialogs.parseColor(c.bg)); cornerRadius = px(act, c.radius).toFloat() }
    fun options(c: Comp) = c.options.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }

    /** 媒体地址：file:/assets: 名 → 项目文件，http(s) 原样，绝对路径需存在；找不到为 null。 */
    fun media(act: Activity, project: Project, src: String): String? {
        val s = src.trim()
        if (s.startsWith("http://") || s.startsWith("https://")) return s
        val name = s.removePrefix("file:").removePrefix("assets:")
        val f = if (name.startsWith("/")) File(name) else File(project.fileDir(act), name)
        return if (s.isNotEmpty() && f.isFile) f.absolutePath else null
    }

    /** [parentType] 是父容器的组件类型，界面顶层为 "screen"。 */
    fun build(act: Activity, project: Project, c: Comp, parentType: String, rt: RuntimeActivity?, onView: (Comp, View) -> Unit): View {
        val v: View = when (c.type) {
            "text", "date", "time" -> TextView(act).apply {
                text = c.text.ifEmpty { if (c.type == "date") SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()) else if (c.type == "time") SimpleDateFormat("HH:mm", Locale.CHINA).format(Date()) else "" }
                textSize = c.fontSize; setTextColor(UiDialogs.parseColor(c.color)); gravity = Gravity.CENTER_VERTICAL
            }
            "button" -> Button(act).apply { text = c.text; textSize = c.fontSize; setTextColor(UiDialogs.parseColor(c.color)); isAllCaps = false; minHeight = 0; minimumHeight = 0; stateListAnimator = null }
            "input" -> EditText(act).apply {
                setText(c.text); hint = c.placeholder; textSize = c.fontSize; setTextColor(UiDialogs.parseColor(c.color))
                if (c.props["多行"] == "真") { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; gravity = Gravity.TOP } else setSingleLine(true)
                if (rt == null) { isFocusable = false; isCursorVisible = false }
            }
            "image", "roundimg" -> ImageView(act).apply {
                scaleType = when (c.scale) { "拉伸" -> ImageView.ScaleType.FIT_XY; "居中" -> ImageView.ScaleType.CENTER; "适应" -> ImageView.ScaleType.FIT_CENTER; else -> ImageView.ScaleType.CENTER_CROP }
                if (c.type == "roundimg") { clipToOutline = true; outlineProvider = object : ViewOutlineProvider() { override fun getOutline(view: View, o: Outline) { o.setOval(0, 0, view.width, view.height) } } }
                val path = media(act, project, c.src)
                fun show(b: android.graphics.Bitmap?) { if (b == null) return; if (c.scale == "平铺") background = BitmapDrawable(resources, b).apply { setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) } else setImageBitmap(b) }
                if (path != null && path.startsWith("http")) Thread { try { val b = URL(path).openStream().use { BitmapFactory.decodeStream(it) }; act.runOnUiThread { show(b) } } catch (_: Exception) {} }.start()
                else if (path != null) show(BitmapFactory.decodeFile(path))
            }
            "switch" -> Switch(act).apply { text = c.text; isChecked = c.cur == "真" }
            "checkbox" -> CheckBox(act).apply { text = c.text; isChecked = c.cur == "真" }
            "radio" -> RadioButton(act).apply { text = c.text; isChecked = c.cur == "真" }
            "seekbar" -> SeekBar(act).apply { max = c.maxv.toInt(); progress = c.cur.toFloatOrNull()?.toInt() ?: 0 }
            "progress" -> ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { max = c.maxv.toInt(); progress = c.cur.toFloatOrNull()?.toInt() ?: 0 }
            "spinner" -> Spinner(act).apply {
                val opts = options(c)
                adapter = ArrayAdapter(act, android.R.layout.simple_spinner_item, opts)
                // 选中项可写序号（从 0 数起）或选项文字
                val sel = c.cur.toFloatOrNull()?.toInt() ?: opts.indexOf(c.cur)
                if (sel in opts.indices) setSelection(sel)
            }
            "webview" -> WebView(act).apply { val u = media(act, project, c.src); if (rt != null && u != null) loadUrl(if (u.startsWith("http")) u else "file://$u") }
            "video" -> if (rt != null) TextureView(act).apply { surfaceTextureListener = RuntimeActivitySurfaceListener(MediaPlayer(), c, rt) }
                else TextView(act).apply { text = "▶ 视频"; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setBackgroundColor(Color.BLACK) }
            "tabbar" -> LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                options(c).forEachIndexed { i, o -> addView(TextView(act).apply {
                    text = o; gravity = Gravity.CENTER; textSize = c.fontSize; setTextColor(UiDialogs.parseColor(c.color))
                    // 导航栏：第 i 个选项进入第 i 个界面
                    if (rt != null) setOnClickListener { rt.goScreen(i) }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)) }
            }
            "layout", "list" -> LinearLayout(act).apply { orientation = if (c.type == "list" || c.orientation != "水平") LinearLayout.VERTICAL else LinearLayout.HORIZONTAL }
            "grid", "gridlist" -> GridLayout(act).apply { columnCount = 2 }
            "vscroll", "hscroll", "scroll", "viewpager" -> {
                val horizontal = c.type == "hscroll" || c.type == "viewpager" || (c.type == "scroll" && c.orientation == "水平")
                val inner = LinearLayout(act).apply { orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
                (if (horizontal) HorizontalScrollView(act) else ScrollView(act)).apply { addView(inner) }
            }
            "relative", "frame", "card" -> FrameLayout(act).apply { if (c.type == "card") elevation = px(act, 4f).toFloat() }
            else -> TextView(act).apply { text = c.text.ifEmpty { UiDialogs.typeCn(c.type) } }
        }
        if (c.type != "video") v.background = bgOf(act, c)
        v.layoutParams = params(act, c, parentType, v)
        if (c.isLayout() && v is ViewGroup) {
            val box = if (v is ScrollView || v is HorizontalScrollView) v.getChildAt(0) as ViewGroup else v
            c.children.forEach { ch -> box.addView(build(act, project, ch, childType(c), rt, onView)) }
        }
        onView(c, v)
        return v
    }

    /** 子组件摆放方式：滚动容器里按内层线性布局排队，翻页每页占满。 */
    fun childType(c: Comp) = if (c.type in listOf("vscroll", "hscroll", "scroll")) "layout" else c.type

    private fun params(act: Activity, c: Comp, parentType: String, v: View): ViewGroup.LayoutParams {
        val w = size(act, c.w); val h = size(act, c.h)
        return when (parentType) {
            // 顶层、相对布局、帧布局、卡片：按 x/y 摆放
            "screen", "relative", "frame", "card" -> FrameLayout.LayoutParams(w, h).apply { leftMargin = px(act, c.x); topMargin = px(act, c.y) }
            "grid", "gridlist" -> GridLayout.LayoutParams().apply { width = w; height = h }
            // 翻页：每页占满翻页容器的宽
            "viewpager" -> LinearLayout.LayoutParams(act.resources.displayMetrics.widthPixels, h)
            else -> LinearLayout.LayoutParams(w, h)
        }
    }
}
