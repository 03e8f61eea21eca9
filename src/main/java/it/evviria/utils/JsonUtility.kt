package it.evviria.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonUtility {

	fun <T> commandSerialization(obj: T): KByteArray =
		run {
			Gson().toJson(obj).toByteArray().toMutableList().let { return@let KByteArray(it) }
		}

	fun <T> commandDeserialization(json: String, clazz: Class<T>?): T? =
		run {
			val gson = GsonBuilder()
				.create()

			// A null class gives null without parsing.
			return clazz?.let {
				gson.fromJson(json, it)
			}
		}

	/**
	 * Each byte becomes one character with code 0 to 255.
	 */
	fun jsonDeserialization(payLoad: KByteArray) = hexToAscii(payLoad.getBytes().toHexString())
}
