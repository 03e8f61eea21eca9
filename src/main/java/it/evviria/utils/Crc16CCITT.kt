package it.evviria.utils

/**
 * CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, no reflection; the result is two bytes,
 * high byte first, as Command appends it after the frame.
 */
object Crc16CCITT {

	fun getCRC16CCITT(bytes: ByteArray): KByteArray {
		var crc = 0xFFFF
		for (b in bytes) {
			crc = crc xor ((b.toInt() and 0xFF) shl 8)
			for (i in 0 until 8)
				crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
		}
		return KByteArray((crc and 0xFFFF).fromIntToByteArray())
	}
}
