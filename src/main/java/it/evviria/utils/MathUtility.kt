package it.evviria.utils

import kotlin.math.roundToInt

fun Float.toZeroDigit() = toInt().toString()

fun Float.toOneDigit() = ((this * 10.0).roundToInt() / 10.0).let {
	if (it.toString().length == 2) "${it}0"
	else it.toString()
}

/**
 * Rounds to hundredths and pads a result with one decimal digit, so 1.5 gives "1.50".
 */
fun Float.toTwoDigit() = ((this * 100.0).roundToInt() / 100.0).let {
	if (it.toString().substringAfter('.').length == 1) "${it}0"
	else it.toString()
}

fun String.explicitSign() : String =
	run {
		// Zero and negative values keep their text, while 1.5 gives "+1.5".
		return@run if (this.toFloat() > 0) "+$this"
		else this
	}

fun Float.scaledBy(scalar: Float) : Float = this * scalar
