package com.welmevex.builder

import java.io.File
import java.util.Comparator

class RefreshGridComparator<T> : Comparator<Pair<HomeItem, File>> {
    override fun compare(p0: Pair<HomeItem, File>, p1: Pair<HomeItem, File>): Int {
        // Newest first; a null file counts as time 0, sorting last.
        return (p1.first.file?.lastModified() ?: 0L).compareTo(p0.first.file?.lastModified() ?: 0L)
    }
}
