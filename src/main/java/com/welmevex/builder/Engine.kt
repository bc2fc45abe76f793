/*
 * Interprets a small scripting language with Chinese keywords: tokenize turns source text into
 * typed tokens, Parser builds a tree of Node subclasses by recursive descent, and runStmts and ev
 * walk that tree against one mutable map of variables. Host commands arrive through funcs, and
 * init adds built-ins with putIfAbsent, so a host entry of the same name wins. Functions in
 * userFuncs run in a fresh context through runIn. break, continue and return travel as Flow
 * exceptions, and 返回 writes its value into currentCtx, so run or runIn must set that context
 * before any statement runs. check only parses, and can also list called names missing from a
 * given set.
 */
package com.welmevex.builder

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

/**
 * 中文脚本引擎：变量、赋值、如果/否则、循环/重复/当、跳出/继续、
 * 函数调用、四则运算/取余、比较(== != > < >= <=)、逻辑(并且/或者/不是)、字符串拼接与内置函数。
 */
class Engine(private val funcs: MutableMap<String, (List<Any?>) -> Any?> = mutableMapOf(),
             private val onError: (String) -> Unit = {}) {

    companion object {
        /**
         * Shared by every Engine instance; run and runIn save the previous value and put it back
         * in finally, so a run started from inside a host command unwinds to the outer engine.
         */
        @Volatile var current: Engine? = null          // 当前执行引擎
        // 用户自定义函数：名 -> (形参, 函数体源码)
        val userFuncs = mutableMapOf<String, UserFunc>()
        // 「取json值」按键缓存的正则
        private val jsonKeyCache = ConcurrentHashMap<String, Regex>()

        // 平台命令名单（宿主注册之外的基础能力），用于『未知命令』预检。
        val KNOWN_FUNCS = setOf(
            "提示", "打印", "设置文本", "设置颜色", "设置背景", "隐藏", "显示", "跳转", "输入", "获取文本", "设置值",
            "获取属性", "设置属性", "获取值", "跳转界面", "运行源码", "等待", "定时器", "停止定时器", "振动",
            "复制", "获取剪贴板", "打电话", "发短信", "退出应用", "返回上一页",
            "播放音乐", "停止音乐",
            "字符长度", "截取字符", "查找字符", "替换字符", "转大写", "转小写", "去除空格",
            "随机数", "取整", "四舍五入", "取绝对值", "转换数字", "当前时间",
            "创建数组", "取数组", "改数组", "数组长度", "正则匹配", "正则替换", "转编码", "转中文", "取json值",
            "删除文件", "文件存在", "文件大小", "读取文件", "写入文件", "文件列表", "复制文件", "移动文件", "SD卡目录", "打开文件", "下载文件", "获取网页",
            "屏幕宽", "屏幕高", "设备型号", "设备系统", "横屏", "竖屏", "状态栏颜色", "隐藏状态栏", "显示状态栏", "隐藏键盘",
            "休眠", "打开应用", "卸载应用", "打开设置", "通知",
            "朗读", "网络请求", "ws连接", "ws发送", "ws关闭"
        )
    }

    // Parameters are bound by position, and code is tokenized and parsed again on every call.
    class UserFunc(val params: List<String>, val code: String)

    // Tokenizer and parser messages carry a 第N行 prefix; check returns the message, while run and
    // runIn let it propagate to their caller.
    class EngineError(msg: String) : Exception(msg)

    // Returns null when the source parses and every called name is known, otherwise the message.
    // No statement is executed.
    fun check(code: String, knownFuncs: Set<String> = emptySet()): String? {
        return try {
            val stmts = Parser(tokenize(code)).program()
            // 未知命令检查（按需传入；空集合表示不检查）
            if (knownFuncs.isNotEmpty()) {
                val unknown = mutableListOf<String>()
                // Only Call names are checked; a bare word such as 横屏 written without parentheses
                // parses as VarN and is never reported.
                fun walk(n: Node) {
                    when (n) {
                        is Call -> { if (n.name !in knownFuncs) unknown.add(n.name); n.args.forEach { walk(it) } }
                        is Un -> walk(n.operand)
                        is Bin -> { walk(n.left); walk(n.right) }
                        is SetN -> walk(n.value)
                        is IfN -> { walk(n.cond); n.thenBody.forEach { walk(it) }; n.elseBody?.forEach { walk(it) } }
                        is LoopN -> { walk(n.count); n.body.forEach { walk(it) } }
                        is RepeatN -> { walk(n.count); n.body.forEach { walk(it) } }
                        is WhileN -> { walk(n.cond); n.body.forEach { walk(it) } }
                        is ExN -> walk(n.expr)
                        else -> {}
                    }
                }
                stmts.forEach { walk(it) }
                // distinct keeps first-seen order, so calls a(), b(), a() report 「a、b」.
                if (unknown.isNotEmpty()) return "未知命令: ${unknown.distinct().joinToString("、")}"
            }
            null
        } catch (e: EngineError) {
            e.message
        }
    }

    // Each run starts from an empty context, so no variables carry over from earlier runs. The
    // filled context is returned so the caller can read final variables.
    fun run(code: String): MutableMap<String, Any?> {
        val ctx = mutableMapOf<String, Any?>()
        val prev = current
        current = this
        currentCtx = ctx
        try { runStmts(Parser(tokenize(code)).program(), ctx) }
        catch (e: Flow) { if (e.kind != "return") onError("「跳出/继续」只能用在 循环/重复/当 里面") }
        finally {
            // Unlike runIn, the context is cleared to null here, not restored, so 返回 writes
            // nowhere until another run or runIn sets it again.
            currentCtx = null
            current = prev
        }
        return ctx
    }

    // 在给定上下文中执行：共享主引擎 funcs，结束后恢复之前的引擎与上下文
    fun runIn(code: String, ctx: MutableMap<String, Any?>): MutableMap<String, Any?> {
        val prev = current
        // Restoring the caller's context matters: after a user function returns, a later 返回 in the
        // caller must write into the caller's map, not the callee's.
        val prevCtx = currentCtx
        current = this
        currentCtx = ctx
        try { runStmts(Parser(tokenize(code)).program(), ctx) }
        catch (e: Flow) { if (e.kind != "return") onError("「跳出/继续」只能用在 循环/重复/当 里面") }
        finally {
            current = prev
            currentCtx = prevCtx
        }
        return ctx
    }

    // type is one of sep, str, num, id, bool, lit, op, lp, rp, lb, rb, eof; value holds a String,
    // Float, Boolean or null.
    private class Tok(val type: String, val value: Any?, val line: Int)

    // One left-to-right pass. Newlines become sep tokens, so a line break ends a statement just as
    // a semicolon does.
    private fun tokenize(src: String): List<Tok> {
        val t = mutableListOf<Tok>()
        var i = 0; var line = 1; val n = src.length
        while (i < n) {
            val c = src[i]
            if (c == '\n') { i++; line++; t.add(Tok("sep", "\n", line)); continue }
            if (c == ' ' || c == '\t' || c == '\r') { i++; continue }
            // A comment runs up to the newline but leaves it in place, so the line still yields
            // its sep token.
            if (c == '#' || (c == '/' && i + 1 < n && src[i + 1] == '/')) { while (i < n && src[i] != '\n') i++; continue }
            if (c == '"' || c == '\'') {
                i++
                val q = c
                val sb = StringBuilder()
                var closed = false
                while (i < n) {
                    if (src[i] == q) { closed = true; i++; break }
                    // \n and \t become control characters and any other escaped character is kept
                    // literally, so \" gives a quote and \\ a backslash. Newlines inside a string
                    // are copied without advancing line.
                    if (src[i] == '\\' && i + 1 < n) {
                        val e = src[i + 1]
                        sb.append(when (e) { 'n' -> '\n'; 't' -> '\t'; else -> e })
                        i += 2
                    } else { sb.append(src[i]); i++ }
                }
                if (!closed) throw EngineError("第${line}行: 字符串没有闭合: $sb（字符串里的引号用 \\\" 转义，或整段改用单引号）")
                // A letter, digit or underscore right after the closing quote means an inner quote
                // ended the string early, e.g. "a"b" stops at "a" and then meets b.
                if (i < n && (src[i].isLetterOrDigit() || src[i] == '_')) throw EngineError("第${line}行: 字符串里的引号被截断了（$sb），请用 \\\" 转义，例如 提示(\"你好，\\\"世界\\\"\")，或整段改用单引号")
                t.add(Tok("str", sb.toString(), line))
                continue
            }
            // Digits and dots are taken greedily, so 1.2.3 fails toFloatOrNull and becomes 0f.
            // Every number, integers included, is a Float.
            if (c.isDigit() || (c == '.' && i + 1 < n && src[i + 1].isDigit())) {
                val sb = StringBuilder()
                while (i < n && (src[i].isDigit() || src[i] == '.')) { sb.append(src[i]); i++ }
                t.add(Tok("num", sb.toString().toFloatOrNull() ?: 0f, line)); continue
            }
            // isLetter is true for Chinese characters, so Chinese words form identifiers. 否则如果 is
            // split into two ids, so parseIf sees the same tokens as a spaced 否则 如果.
            if (c.isLetter() || c == '_') {
                val sb = StringBuilder()
                while (i < n && (src[i].isLetterOrDigit() || src[i] == '_')) { sb.append(src[i]); i++ }
                when (val w = sb.toString()) {
                    "真", "true" -> t.add(Tok("bool", true, line))
                    "假", "false" -> t.add(Tok("bool", false, line))
                    "空" -> t.add(Tok("lit", null, line))
                    "并且" -> t.add(Tok("op", "&&", line))
                    "或者" -> t.add(Tok("op", "||", line))
                    "不是" -> t.add(Tok("op", "!", line))
                    "否则如果" -> { t.add(Tok("id", "否则", line)); t.add(Tok("id", "如果", line)) }
                    else -> t.add(Tok("id", w, line))
                }
                continue
            }
            // 运算符（双字符优先）
            if (i + 1 < n) {
                // Two-character operators are tried first so >= is not split into > and =.
                val two = src.substring(i, i + 2)
                if (two == "==" || two == "!=" || two == ">=" || two == "<=") { t.add(Tok("op", two, line)); i += 2; continue }
            }
            // A lone ! is not in this list, so logical not is written 不是; !x fails as an
            // unrecognized character.
            if ("=+-*/><%".indexOf(c) >= 0) { t.add(Tok("op", c.toString(), line)); i++; continue }
            if (c == '(') { t.add(Tok("lp", "(", line)); i++; continue }
            if (c == ')') { t.add(Tok("rp", ")", line)); i++; continue }
            if (c == '{') { t.add(Tok("lb", "{", line)); i++; continue }
            if (c == '}') { t.add(Tok("rb", "}", line)); i++; continue }
            if (c == ';') { t.add(Tok("sep", ";", line)); i++; continue }
            // The comma is an op token, which is how prim finds argument separators.
            if (c == ',') { t.add(Tok("op", ",", line)); i++; continue }
            throw EngineError("第${line}行: 无法识别的字符: $c")
        }
        /**
         * The sentinel the parser loops stop at; prim rejects it as an unexpected token.
         */
        t.add(Tok("eof", "行尾", line))
        return t
    }

    // ========== 语法树 ==========
    private sealed class Node
    // value is a Float, String, Boolean or null, as produced by the tokenizer.
    private class Lit(val value: Any?) : Node()
    private class VarN(val name: String) : Node()
    private class Un(val op: String, val operand: Node) : Node()
    private class Bin(val op: String, val left: Node, val right: Node) : Node()
    private class Call(val name: String, val args: List<Node>) : Node()
    private class SetN(val name: String, val value: Node) : Node()
    private class IfN(val cond: Node, val thenBody: MutableList<Node>, val elseBody: MutableList<Node>?) : Node()
    // varName receives the counter 1..count on each pass.
    private class LoopN(val count: Node, val varName: String, val body: MutableList<Node>) : Node()
    private class RepeatN(val count: Node, val body: MutableList<Node>) : Node()
    private class WhileN(val cond: Node, val body: MutableList<Node>) : Node()
    private class BreakN : Node()
    private class ContinueN : Node()
    // Wraps an expression used as a statement, most often a call.
    private class ExN(val expr: Node) : Node()

    // ========== 语法分析 ==========
    private class Parser(val toks: List<Tok>) {
        /**
         * Index of the next token; cur peeks at it and nx consumes it.
         */
        var p = 0
        fun cur(): Tok = toks[p]
        fun nx(): Tok = toks[p++]
        fun expect(t: String, v: String? = null): Tok {
            val x = nx()
            if (x.type != t || (v != null && x.value != v)) throw EngineError("第${x.line}行: 语法错误: 期望「$v」, 得到「${x.value}」")
            return x
        }

        /**
         * Stops at eof or at a closing brace, leaving the brace for the caller's expect, so the
         * same method parses both the top level and block bodies. At top level a stray } ends
         * parsing and what follows is not run.
         */
        fun program(): MutableList<Node> {
            val out = mutableListOf<Node>()
            while (cur().type != "eof" && cur().type != "rb") {
                while (cur().type == "sep") nx()
                if (cur().type == "eof" || cur().type == "rb") break
                out.add(statement())
                // 语句后允许分号/换行；如果 块后换行可省略
                if (cur().type == "sep") { while (cur().type == "sep") nx(); continue }
                // Lets the next statement follow an if-block on the same line, e.g. 如果(a){...} b =
                // 1; parseIf has already eaten any separators.
                if (cur().type == "eof" || cur().type == "rb" || out.lastOrNull() is IfN) continue
                throw EngineError("第${cur().line}行: 语句之间缺少换行或分号")
            }
            return out
        }

        /**
         * 循环, 重复 and 当 act as keywords only when ( follows at once. Assignment is tested before
         * 如果, so 如果 = 1 sets a variable.
         */
        fun statement(): Node {
            val t = cur()
            // Syntax is 循环(i, n){...}: the variable name first, then the count expression.
            if (t.type == "id" && t.value == "循环" && p + 1 < toks.size && toks[p + 1].type == "lp") {
                nx(); expect("lp", "(")
                val vn = expect("id").value as String
                expect("op", ",")
                val cnt = expr()
                expect("rp", ")")
                expect("lb", "{")
                val body = program()
                expect("rb", "}")
                return LoopN(cnt, vn, body)
            }
            if (t.type == "id" && t.value == "重复" && p + 1 < toks.size && toks[p + 1].type == "lp") {
                nx(); expect("lp", "(")
                val cnt = expr()
                expect("rp", ")")
                expect("lb", "{")
                val body = program()
                expect("rb", "}")
                return RepeatN(cnt, body)
            }
            if (t.type == "id" && t.value == "当" && p + 1 < toks.size && toks[p + 1].type == "lp") {
                nx(); expect("lp", "(")
                val cond = expr()
                expect("rp", ")")
                expect("lb", "{")
                val body = program()
                expect("rb", "}")
                return WhileN(cond, body)
            }
            if (t.type == "id" && t.value == "跳出") { nx(); return BreakN() }
            if (t.type == "id" && t.value == "继续") { nx(); return ContinueN() }
            // One token of lookahead: an id followed by = is an assignment. == is a separate op
            // token, so comparisons do not match here.
            if (t.type == "id" && p + 1 < toks.size && toks[p + 1].type == "op" && toks[p + 1].value == "=") {
                val nm = nx().value as String; nx()
                return SetN(nm, expr())
            }
            if (t.type == "id" && t.value == "如果") return parseIf()
            return ExN(expr())
        }

        /**
         * Separators after the closing brace are skipped so 否则 may start the next line.
         */
        fun parseIf(): Node {
            nx() // 如果
            expect("lp", "(")
            val cond = expr()
            expect("rp", ")")
            expect("lb", "{")
            val body = program()
            expect("rb", "}")
            while (cur().type == "sep") nx()
            var els: MutableList<Node>? = null
            if (cur().type == "id" && cur().value == "否则") {
                nx()
                // The nested if becomes the sole else statement, and the recursion consumes the
                // rest of the chain.
                if (cur().type == "id" && cur().value == "如果") {
                    // 单独写的「否则如果」（非词法分割）：嵌套 if 作为 else 体
                    els = mutableListOf(parseIf())
                } else {
                    expect("lb", "{"); els = program(); expect("rb", "}")
                }
            }
            return IfN(cond, body, els)
        }

        // 表达式：优先级从低到高
        fun expr(): Node = lor()
        fun lor(): Node {
            var l = land()
            while (cur().type == "op" && cur().value == "||") { val op = nx().value as String; val r = land(); l = Bin(op, l, r) }
            return l
        }

        fun land(): Node {
            var l = cmp()
            while (cur().type == "op" && cur().value == "&&") { val op = nx().value as String; val r = cmp(); l = Bin(op, l, r) }
            return l
        }

        fun cmp(): Node {
            var l = add()
            // Comparisons chain left to right: 1 < 2 < 3 is (1<2) < 3, and num(true) is 0f, so the
            // result is true.
            while (cur().type == "op" && cur().value in listOf("==", "!=", ">", "<", ">=", "<=")) {
                val op = nx().value as String; val r = add(); l = Bin(op, l, r)
            }
            return l
        }

        fun add(): Node {
            var l = mul()
            while (cur().type == "op" && (cur().value == "+" || cur().value == "-")) {
                val op = nx().value as String; val r = mul(); l = Bin(op, l, r)
            }
            return l
        }

        fun mul(): Node {
            var l = una()
            while (cur().type == "op" && (cur().value == "*" || cur().value == "/" || cur().value == "%")) {
                val op = nx().value as String; val r = una(); l = Bin(op, l, r)
            }
            return l
        }

        fun una(): Node {
            // Recursive, so - - x nests as Un(-, Un(-, x)).
            if (cur().type == "op" && (cur().value == "-" || cur().value == "+" || cur().value == "!")) {
                val op = nx().value as String
                return Un(op, una())
            }
            return prim()
        }

        fun prim(): Node {
            val t = nx()
            when (t.type) {
                "num" -> return Lit(t.value)
                "str" -> return Lit(t.value)
                "bool" -> return Lit(t.value)
                "lit" -> return Lit(t.value)
                "id" -> {
                    // Separators are skipped after (, after each comma and before ), so arguments
                    // may span lines, and a trailing comma before ) is accepted.
                    if (cur().type == "lp") {
                        nx()
                        val args = mutableListOf<Node>()
                        while (cur().type == "sep") nx()
                        if (cur().type != "rp") {
                            args.add(expr())
                            while (cur().type == "op" && cur().value == ",") {
                                nx()
                                while (cur().type == "sep") nx()
                                if (cur().type == "rp") break
                                args.add(expr())
                            }
                        }
                        while (cur().type == "sep") nx()
                        expect("rp", ")")
                        return Call(t.value as String, args)
                    }
                    return VarN(t.value as String)
                }
                "lp" -> {
                    // Parentheses only group and leave no node behind.
                    val e = expr(); expect("rp", ")"); return e
                }
            }
            throw EngineError("第${t.line}行: 语法错误: 意外的「${t.value}」")
        }
    }

    // ========== 执行 ==========
    private class Flow(val kind: String) : Exception(kind)

    // Both operands of && and || are evaluated before the test, so a call on the right runs even
    // when the left already decides the result.
    private fun ev(node: Node, ctx: MutableMap<String, Any?>): Any? = when (node) {
        is Lit -> node.value
        is VarN -> if (ctx.containsKey(node.name)) ctx[node.name] else node.name
        is Un -> {
            val u = ev(node.operand, ctx)
            when (node.op) {
                "!" -> !truthy(u)
                "+" -> num(u)
                "-" -> -num(u)
                else -> throw EngineError("未知运算符")
            }
        }
        is Bin -> {
            val a = ev(node.left, ctx); val b = ev(node.right, ctx)
            when (node.op) {
                "+" -> if (a is String || b is String) str(a) + str(b) else num(a) + num(b)
                "-" -> num(a) - num(b)
                "*" -> num(a) * num(b)
                "/" -> { val d = num(b); if (d == 0f) { onError("除数为 0"); 0f } else num(a) / d }
                "%" -> { val d = num(b).toInt(); if (d == 0) { onError("除数为 0"); 0f } else num(a).toInt() % d }
                ">" -> num(a) > num(b)
                "<" -> num(a) < num(b)
                ">=" -> num(a) >= num(b)
                "<=" -> num(a) <= num(b)
                "==" -> { val an = toNumOrNull(a); val bn = toNumOrNull(b); if (an != null && bn != null) an == bn else a == b }
                "!=" -> { val an = toNumOrNull(a); val bn = toNumOrNull(b); if (an != null && bn != null) an != bn else a != b }
                "&&" -> truthy(a) && truthy(b)
                "||" -> truthy(a) || truthy(b)
                else -> throw EngineError("未知运算符")
            }
        }
        is Call -> {
            // Arguments are evaluated left to right before the name is looked up.
            val args = node.args.map { ev(it, ctx) }
            val f = funcs[node.name]
            if (f != null) {
                f.invoke(args)
            } else {
                // 自定义函数：新建上下文 → 绑定形参 → 执行源码 → 取「返回值」
                val fn = userFuncs[node.name] ?: throw EngineError("未知函数: ${node.name}")
                val fctx = mutableMapOf<String, Any?>()
                // Missing arguments are bound to null, and extra ones are ignored.
                fn.params.forEachIndexed { i, p -> fctx[p] = args.getOrNull(i) }
                try { runIn(fn.code, fctx) } catch (e: Flow) { if (e.kind != "return") throw e }
                // The result is whatever 返回值 holds in the function's context, null if it was never
                // set; a plain 返回值 = x assignment works too.
                fctx["返回值"]
            }
        }
        else -> throw EngineError("内部错误")
    }

    // Blocks share the caller's map, so variables set inside an if or a loop remain visible
    // afterwards.
    private fun runStmts(stmts: MutableList<Node>, ctx: MutableMap<String, Any?>) {
        for (s in stmts) {
            when (s) {
                is SetN -> ctx[s.name] = ev(s.value, ctx)
                is IfN -> if (truthy(ev(s.cond, ctx))) runStmts(s.thenBody, ctx) else s.elseBody?.let { runStmts(it, ctx) }
                is LoopN -> {
                    // The count is evaluated once and truncated, so a count of 3.7 runs with i =
                    // 1, 2, 3, and a count of 0 or less runs nothing. guard caps the passes at
                    // 200000.
                    val cnt = num(ev(s.count, ctx)).toInt(); var i = 1; var guard = 0
                    while (i <= cnt && guard < 200000) {
                        guard++; ctx[s.varName] = i
                        // A caught continue falls through to i++, giving the next iteration. Break
                        // leaves the loop, and a function's return goes on out of it.
                        try { runStmts(s.body, ctx) } catch (e: Flow) { if (e.kind == "return") throw e; if (e.kind == "break") break }
                        // A caught continue falls through to this increment, so the loop moves on
                        // to its next pass.
                        i++
                    }
                    if (guard >= 200000) onError("循环次数过多，已自动停止")
                }
                is RepeatN -> {
                    // Same counting as 循环, but with no loop variable.
                    val cnt = num(ev(s.count, ctx)).toInt(); var i = 0; var guard = 0
                    while (i < cnt && guard < 200000) {
                        guard++
                        try { runStmts(s.body, ctx) } catch (e: Flow) { if (e.kind == "return") throw e; if (e.kind == "break") break }
                        i++
                    }
                    if (guard >= 200000) onError("循环次数过多，已自动停止")
                }
                is WhileN -> {
                    var guard = 0
                    // The condition is evaluated again before each pass; guard counts completed
                    // passes, continue included.
                    while (truthy(ev(s.cond, ctx)) && guard < 200000) {
                        try { runStmts(s.body, ctx) } catch (e: Flow) { if (e.kind == "return") throw e; if (e.kind == "break") break }
                        guard++
                    }
                    if (guard >= 200000) onError("循环次数过多，已自动停止")
                }
                is BreakN -> throw Flow("break")
                is ContinueN -> throw Flow("continue")
                // A bare registered command such as 横屏 or 退出应用, with no variable of that name
                // set, is called with no arguments.
                is ExN -> { val e = s.expr; val f = if (e is VarN && !ctx.containsKey(e.name)) funcs[e.name] else null; if (f != null) f.invoke(emptyList()) else ev(e, ctx) }
                else -> {}
            }
        }
    }

    // ========== 工具 ==========
    private fun truthy(v: Any?): Boolean = when (v) {
        // null, false, zero and the empty string are false; everything else is true, including the
        // strings "0" and "false" and any list.
        null -> false
        is Boolean -> v
        is Number -> v.toFloat() != 0f
        is String -> v.isNotEmpty()
        else -> true
    }

    // Used only by == and !=; unlike num, it returns null for non-numeric text so such strings
    // compare as text.
    private fun toNumOrNull(v: Any?): Float? = when (v) {
        is Number -> v.toFloat()
        is String -> v.toFloatOrNull()
        else -> null
    }

    // Non-numeric strings, null, Booleans and lists all become 0f.
    private fun num(v: Any?): Float = when (v) {
        is Number -> v.toFloat()
        is String -> v.toFloatOrNull() ?: 0f
        else -> 0f
    }

    // Whole Floats print without a decimal part, so 5f gives 5 and 2.5f gives 2.5; null gives the
    // empty string.
    private fun str(v: Any?): String = when (v) {
        null -> ""
        is Float -> if (v % 1f == 0f) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    // Runs at construction and writes into the funcs map the caller passed in, so that same map
    // object also holds the built-ins afterwards.
    init {
        // 控制流：函数式「返回(值)」
        funcs.putIfAbsent("返回") { args -> currentCtx?.set("返回值", args.getOrNull(0)); throw Flow("return") }

        // 内置函数（不覆盖宿主传入的同名实现）
        funcs.putIfAbsent("字符长度") { args -> str(args.getOrNull(0)).length }
        // Arguments are text, start and length. Start and length are clamped at 0 and the end at
        // the string length, e.g. ("hello", 3, 10) gives lo, and a start past the end gives the
        // empty string.
        funcs.putIfAbsent("截取字符") { args ->
            val s = str(args.getOrNull(0)); val st = num(args.getOrNull(1)).toInt().coerceAtLeast(0)
            val len = num(args.getOrNull(2)).toInt().coerceAtLeast(0)
            s.substring(st.coerceAtMost(s.length), (st + len).coerceAtMost(s.length))
        }
        // Gives -1 when the text is not found, and 0 for an empty search string.
        funcs.putIfAbsent("查找字符") { args -> str(args.getOrNull(0)).indexOf(str(args.getOrNull(1))) }
        funcs.putIfAbsent("替换字符") { args -> str(args.getOrNull(0)).replace(str(args.getOrNull(1)), str(args.getOrNull(2))) }
        funcs.putIfAbsent("转大写") { args -> str(args.getOrNull(0)).uppercase() }
        funcs.putIfAbsent("转小写") { args -> str(args.getOrNull(0)).lowercase() }
        funcs.putIfAbsent("去除空格") { args -> str(args.getOrNull(0)).trim() }
        // Both ends are inclusive: (1, 6) gives nextInt(6) + 1, so values 1 to 6. If hi is below
        // lo the result is lo.
        funcs.putIfAbsent("随机数") { args ->
            val lo = num(args.getOrNull(0)).toInt(); val hi = num(args.getOrNull(1)).toInt()
            if (hi < lo) lo else Random().nextInt(hi - lo + 1) + lo
        }
        // Floors toward negative infinity, so -2.5 gives -3.
        funcs.putIfAbsent("取整") { args -> Math.floor(num(args.getOrNull(0)).toDouble()).toInt() }
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
        funcs.putIfAbsent("四舍五入") { args -> Math.round(num(args.getOrNull(0)).toDouble()).toInt() }
        // The absolute value is truncated to Int, so -2.7 gives 2.
        funcs.putIfAbsent("取绝对值") { args -> Math.abs(num(args.getOrNull(0))).toInt() }
        funcs.putIfAbsent("转换数字") { args -> str(args.getOrNull(0)).toFloatOrNull() ?: 0f }
        // Minute precision in the JVM's default time zone; a new formatter is built for each call.
        funcs.putIfAbsent("当前时间") { _ -> SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date()) }

        // 数组 / 正则 / 编码 / JSON 常用能力
        funcs.putIfAbsent("创建数组") { args -> args.toMutableList() }
        // The index is 0-based; a non-list or an index out of range gives null.
        funcs.putIfAbsent("取数组") { args -> val a = args.getOrNull(0); if (a is List<*>) a.getOrNull(num(args.getOrNull(1)).toInt()) else null }
        // An index out of range is ignored; the same list is returned so the call can also be used
        // as a value.
        funcs.putIfAbsent("改数组") { args -> val a = args.getOrNull(0); if (a is MutableList<*>) { val i = num(args.getOrNull(1)).toInt(); if (i in a.indices) (a as MutableList<Any?>)[i] = args.getOrNull(2) }; a }
        funcs.putIfAbsent("数组长度") { args -> (args.getOrNull(0) as? List<*>)?.size ?: 0 }
        // The text comes first and the pattern second; gives the first match, or the empty string
        // when nothing matches or the pattern is invalid.
        funcs.putIfAbsent("正则匹配") { args -> try { Regex(str(args.getOrNull(1))).find(str(args.getOrNull(0)))?.value ?: "" } catch (e: Exception) { "" } }
        // An invalid pattern returns the text unchanged; in the replacement, $1 refers to group 1.
        funcs.putIfAbsent("正则替换") { args -> try { Regex(str(args.getOrNull(1))).replace(str(args.getOrNull(0)), str(args.getOrNull(2))) } catch (e: Exception) { str(args.getOrNull(0)) } }
        // Form-style URL encoding, so a space becomes +.
        funcs.putIfAbsent("转编码") { args -> try { URLEncoder.encode(str(args.getOrNull(0)), "UTF-8") } catch (e: Exception) { str(args.getOrNull(0)) } }
        funcs.putIfAbsent("转中文") { args -> try { URLDecoder.decode(str(args.getOrNull(0)), "UTF-8") } catch (e: Exception) { str(args.getOrNull(0)) } }
        // Finds the first "key": value pair anywhere in the text, nested objects included. String
        // values cannot contain quotes, and objects or arrays do not match, giving the empty
        // string. Results are text, e.g. {"a":1} with key a gives 1.
        funcs.putIfAbsent("取json值") { args ->
            val json = str(args.getOrNull(0)); val key = str(args.getOrNull(1))
            // The key is escaped, so regex characters in it match literally.
            val pat = jsonKeyCache.getOrPut(key) { Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*(\"[^\"]*\"|[0-9.+-]+|true|false|null)") }
            val m = pat.find(json) ?: return@putIfAbsent ""
            m.groupValues[1].let { if (it.startsWith("\"")) it.substring(1, it.length - 1) else it }
        }
    }

    // Set by run and runIn; 返回 reads it at call time, so it always targets the innermost running
    // script or function.
    var currentCtx: MutableMap<String, Any?>? = null  // 供「返回」函数写回返回值
}
