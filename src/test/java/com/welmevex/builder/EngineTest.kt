/*
 * Runs scripts through Engine and checks the variable map that run returns, along with the
 * messages passed to onError. Division by zero goes to onError and the run continues, while an
 * unknown function throws EngineError. check returns an error message, or null when the script
 * passes.
 */
package com.welmevex.builder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest {
    private val errors = mutableListOf<String>()
    private fun run(code: String) = Engine(onError = { errors += it }).run(code)

    @Test fun joiningAndArithmetic() {
        val r = run("a = 1 + 2 * 3\nb = (1 + 2) * 3\nc = \"共\" + a + \"个\"\nd = 7 % 3\ne = 10 / 4\nf = 1 / 0")
        assertEquals(7f, r["a"]); assertEquals(9f, r["b"]); assertEquals("共7个", r["c"])
        // Arithmetic yields Float, but % gives Int 1. 1 / 0 yields 0f and logs one error.
        assertEquals(1, r["d"]); assertEquals(2.5f, r["e"]); assertEquals(0f, r["f"])
        assertEquals(listOf("除数为 0"), errors)
    }

    @Test fun ifElseIfChain() {
        val code = "如果(n > 10){ r = \"大\" } 否则如果(n > 5){ r = \"中\" } 否则 { r = \"小\" }"
        assertEquals("大", run("n = 11\n$code")["r"])
        assertEquals("中", run("n = 6\n$code")["r"])
        assertEquals("小", run("n = 1\n$code")["r"])
    }

    @Test fun loopsWithBreakAndContinue() {
        val r = run("""
            s = 0
            循环(i, 10) { 如果(i == 3){ 继续 }
              如果(i == 6){ 跳出 }
              s = s + i }
            k = 0
            重复(5) { k = k + 1
              如果(k == 4){ 跳出 } }
            w = 0
            当(w < 100) { w = w + 7 }
        """.trimIndent())
        // s is 0+1+2+4+5 = 12 because 3 is skipped. i stays an Int and keeps the 6 where 跳出 left
        // it. w stops at 105 after 15 steps.
        assertEquals(12f, r["s"]); assertEquals(6, r["i"]); assertEquals(4f, r["k"]); assertEquals(105f, r["w"])
    }

    @Test fun returnLeavesEveryLoopKindAndRoundingIsHalfUp() {
        val loops = mapOf("找" to "循环(i, 10) { 如果(i == n){ 返回(i) } }", "数" to "i = 0\n重复(10) { i = i + 1\n如果(i == n){ 返回(i) } }",
            "等" to "i = 0\n当(i < 10) { i = i + 1\n如果(i == n){ 返回(i) } }")
        // Engine.userFuncs is static and shared by every Engine, so finally removes these
        // functions again.
        loops.forEach { (name, body) -> Engine.userFuncs[name] = Engine.UserFunc(listOf("n"), "$body\n返回(0)") }
        try {
            val r = run("a = 找(3)\nb = 数(4)\nc = 等(5)\nd = 四舍五入(2.5)\ne = 四舍五入(-2.5)")
            // 找 returns the Int loop variable, and the others return a Float counter. Halves round
            // upward: 2.5 gives 3 and -2.5 gives -2.
            assertEquals(3, r["a"]); assertEquals(4f, r["b"]); assertEquals(5f, r["c"]); assertEquals(3, r["d"]); assertEquals(-2, r["e"])
        } finally { loops.keys.forEach { Engine.userFuncs.remove(it) } }
    }

    @Test(expected = Engine.EngineError::class) fun unknownFunctionStopsTheRun() { run("没有这个(1)") }

    @Test fun checkReportsSyntaxLineAndNestedUnknownCommand() {
        val e = Engine().check("a = 1\nb = 2 + * 3\nc = 4", Engine.KNOWN_FUNCS)!!
        assertEquals(2, lineOfErr(e))
        // Unknown names are found even inside known calls, and the bare 横屏 passes.
        assertEquals("未知命令: 乱写", Engine().check("提示(字符长度(乱写(1)))", Engine.KNOWN_FUNCS))
        assertNull(Engine().check("提示(字符长度(\"ab\"))\n横屏", Engine.KNOWN_FUNCS))
    }

    @Test fun bareRegisteredCommandIsCalledUnlessAVariableHasItsName() {
        val calls = mutableListOf<Int>()
        val funcs = mutableMapOf<String, (List<Any?>) -> Any?>("横屏" to { a -> calls += a.size; null })
        Engine(funcs).run("横屏")
        assertEquals(listOf(0), calls)
        // After 横屏 = 5, the bare name reads the variable, so the function is not called again.
        assertTrue(Engine(funcs).run("横屏 = 5\n横屏")["横屏"] == 5f && calls.size == 1)
    }
}
