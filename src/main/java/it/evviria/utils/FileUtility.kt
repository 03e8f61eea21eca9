/*
 * Extension functions that read and write comma-separated text files as rows of string fields,
 * with no quoting or escaping.
 */
package it.evviria.utils

import java.io.File

fun File.readAsCSV(): List<List<String>> {
	val list = ArrayList<List<String>>()
	forEachLine {
		list.add(it.split(", "))
	}

	return list
}

fun File.writeAsCSV(values: List<List<String>>) {
	val data = values.joinToString("\n") { line ->
		line.joinToString(", ")
	}

	writeText(data)
}

fun File.writeMapAsCsv(values: List<Map<String, String>>) {
	val data = values.joinToString("\n") {
		// Writes only each map's values, in its iteration order, and drops the keys.
		it.values.joinToString(",")
	}

	writeText(data)
}
