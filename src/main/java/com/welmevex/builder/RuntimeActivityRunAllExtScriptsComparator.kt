/*
 * Orders files by bare name, case-sensitively, ignoring parent directories.
 */
package com.welmevex.builder

import java.io.File

class RuntimeActivityRunAllExtScriptsComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
