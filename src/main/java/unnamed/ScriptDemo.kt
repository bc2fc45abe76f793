/*
 * Runs a sample script through Engine and prints chosen variables from the result, then prints
 * what Engine.check reports for a short script against Engine.KNOWN_FUNCS.
 */
package unnamed

import com.welmevex.builder.Engine

fun main() {
    val code = """
        a = 创建数组("张三","李四","王五")
        b = 取数组(a,1)
        c = 改数组(a,0,"赵六")
        d = 数组长度(a)
        e = 正则匹配("abc123","\\d+")
        f2 = 正则替换("a1b2","\\d","X")
        g = 转编码("你好")
        h = 转中文("%E4%BD%A0%E5%A5%BD")
        i = 取json值("{\"name\":\"小明\",\"age\":18}","name")
        j = 取json值("{\"name\":\"小明\",\"age\":18}","age")
    """.trimIndent()

    // run returns a map looked up by the script's variable names.
    val r = Engine {}.run(code)
    // The List cast throws if a is stored as any other type.
    println("取数组=${r["b"]} 改后=${(r["a"] as List<*>)[0]} 长度=${r["d"]}")
    println("正则匹配=${r["e"]} 正则替换=${r["f2"]}")
    println("转编码=${r["g"]} 转中文=${r["h"]}")
    println("json名=${r["i"]} json年龄=${r["j"]}")
    println("检查=${Engine().check("创建数组(1,2)\n取json值(\"{}\",\"a\")\n正则匹配(\"a\",\"b\")\n读取文件(\"x\")", Engine.KNOWN_FUNCS)}")
}
