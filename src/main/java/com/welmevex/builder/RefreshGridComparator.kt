/*
 * Orders pairs newest first by the modification time of the first element's file, with a null file
 * counting as 0.
 */
package com.welmevex.builder

import java.io.File
import java.util.Comparator

class RefreshGridComparator : Comparator<Pair<HomeItem, File>> {
    override fun compare(a: Pair<HomeItem, File>, b: Pair<HomeItem, File>): Int {
        return (b.first.file?.lastModified() ?: 0L).compareTo(a.first.file?.lastModified() ?: 0L)
    }
}
