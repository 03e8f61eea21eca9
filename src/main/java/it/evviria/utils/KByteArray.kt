/*
 * Wraps a mutable byte list that serves as the packet buffer. It is built with append and prepend,
 * which return the same instance so calls chain. addEscapeSequence runs before sending. On
 * receipt, cleanBytes unescapes the bytes and getData consumes them from the front.
 */
package it.evviria.utils

import java.io.Serializable

class KByteArray(bytes: MutableList<Byte>) : Serializable {

	/**
	 * The constructor's list is held without copying, so it stays shared with the caller until
	 * addEscapeSequence or cleanBytes swaps in a new list.
	 */
	private var kByteArray = bytes

	fun mid(start: Int, finish: Int): KByteArray? =
		if (start <= finish) KByteArray(kByteArray.subList(start, finish)) else null

	fun size(): Int = kByteArray.size

	fun at(index: Int) = kByteArray[index]

	fun append(b: Byte): KByteArray {
		kByteArray.add(b)
		return this
	}

	fun append(i: Int): KByteArray {
		kByteArray.add(i.toByte())
		return this
	}

	fun append(byteArray: ByteArray): KByteArray {
		for (element in byteArray) kByteArray.add(element)
		return this
	}

	fun append(kByteArray: KByteArray): KByteArray {
		this.kByteArray.addAll(kByteArray.kByteArray)
		return this
	}

	fun prepend(kByteArray: KByteArray): KByteArray {
		this.kByteArray.addAll(0, kByteArray.kByteArray)
		return this
	}

	// Every 2 byte is followed by an inserted 0 byte
	fun addEscapeSequence() {
		var kByteArray = ArrayList<Byte>()

		for (byte in this.kByteArray) {
			kByteArray.add(byte)
			if (byte == 2.toByte()) kByteArray.add(0.toByte())
		}

		this.kByteArray = kByteArray
	}

	/**
	 * Copies the first sizeData bytes, then removes them here, so [5, 6, 7] with 2 returns [5, 6]
	 * and leaves [7].
	 */
	fun getData(sizeData: Int): KByteArray {
		var kByteArray = ArrayList<Byte>()

		kByteArray.addAll(this.kByteArray.subList(0, sizeData))

		for (i in 0 until sizeData)
			this.kByteArray.removeAt(0)

		return KByteArray(kByteArray)
	}

	fun replace(index: Int, b: Byte) {
		this.kByteArray[index]  = b
	}

	fun remove(index: Int) {
		this.kByteArray.removeAt(index)
	}

	fun clear() = this.kByteArray.clear()

	// Drops the 0 bytes that follow a 2 byte
	fun cleanBytes() {
		val kByteArray = ArrayList<Byte>()

		for (i in 0 until this.kByteArray.size)
			// Tests the previous raw byte, so [2, 0, 0] becomes [2, 0]; any 2, 0 pair collapses,
			// escaped or not.
			if (i > 0 && this.kByteArray[i].equals(0.toByte()) && this.kByteArray[i - 1].equals(2.toByte())) continue
			else kByteArray.add(this.kByteArray[i])

		this.kByteArray = kByteArray
	}

	fun getBytes() = this.kByteArray.toByteArray()

	/**
	 * This overloads instead of overriding Object.equals, so == and collections still compare by
	 * identity.
	 */
	fun equals(kByteArray: KByteArray): Boolean {
		if (this.kByteArray.size != kByteArray.getBytes().size) return false

		for (i in 0 until this.kByteArray.size)
			if (this.kByteArray[i] != kByteArray.getBytes()[i]) return false

		return true
	}

	fun print() {
		val printedString = mutableListOf("")
		var row = 0
		var count = 0

		for (byte in kByteArray) {
			printedString[row] += (" " + byte.toInt())

			if (count > 900) {
				row++
				count = 0
				printedString.add("")
			}

			count++
		}

		for (string in printedString)
			System.out.print("KByteArray| value -> " + string)
	}
}
