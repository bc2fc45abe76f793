@file:JvmName("UiDialogsKt")

package com.welmevex.builder

/**
 * Returns N from "第N行", e.g. "第12行出错" gives 12; returns 0 when there is no match or the number
 * does not fit an Int.
 */
fun lineOfErr(msg: String): Int {
    val m = Regex("第(\\d+)行").find(msg)
    return m?.groupValues?.get(1)?.toIntOrNull() ?: 0
}
