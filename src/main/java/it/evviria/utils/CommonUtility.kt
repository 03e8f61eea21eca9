/*
 * Holds small conversions for the framed byte protocol and for text: two-byte big-endian numbers,
 * hex and percent decoding, stream reading and request framing. prepareRequest escapes the payload
 * before adding the header and trailer, so the framing bytes themselves stay unescaped.
 */
package it.evviria.utils

import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer

fun Int.fromIntToByteArray(): MutableList<Byte> {
	// Only the low 16 bits survive, in big-endian order, so 258 gives [1, 2].
	return ByteBuffer.allocate(java.lang.Short.BYTES).apply { putShort(toShort()) }.array().toMutableList()
}

fun fromByteArrayToInt(bytes: ByteArray): Int {
	// Masking keeps each byte unsigned, so [1, 2] gives 258 and [-1, -1] gives 65535.
	return ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)
}

/**
 * Reads two hex digits per character, so an odd-length string throws on its last pair.
 */
fun hexToAscii(hexStr: String): String {
	return StringBuilder("").run {
		var i = 0
		while (i < hexStr.length) {
			append(Integer.parseInt(hexStr.substring(i, i + 2), 16).toChar())
			i += 2
		}
		return@run toString()
	}
}

fun ByteArray.toHexString() = joinToString("") { "%02x".format(it) }

fun String.toFile() = File(this)

// Escapes the payload and frames it with the 2,2 header and 2,3 trailer
fun prepareRequest(kByteArray: KByteArray): KByteArray =
	kByteArray.run {
		addEscapeSequence()
		prepend(KByteArray(mutableListOf<Byte>(2, 2)))
		append(KByteArray(mutableListOf<Byte>(2, 3)))
	}

fun InputStream.extractAll(): String =
	StringBuilder().apply {
		this@extractAll.use { stream -> append(stream.bufferedReader().readText()) }
	}.toString()

/**
 * Replacements run in order: "+" becomes a space before "%2B" is decoded, and "%25" goes last, so
 * "%2520" ends as "%20" rather than a space.
 */
fun String.percentEncoding() =
	replace("%3A", ":")
		.replace("%2F", "/")
		.replace("%3F", "?")
		.replace("%23", "#")
		.replace("%5B", "[")
		.replace("%5D", "]")
		.replace("%40", "@")
		.replace("%21", "!")
		.replace("%24", "$")
		.replace("%26", "&")
		.replace("%27", "'")
		.replace("%28", "(")
		.replace("%29", ")")
		.replace("%2A", "*")
		.replace("%20", " ")
		.replace("+", " ")
		.replace("%2B", "+")
		.replace("%2C", ",")
		.replace("%3B", ";")
		.replace("%3D", "=")
		.replace("%25", "%")
