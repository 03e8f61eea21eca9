/*
 * Converts command objects to and from JSON with Gson, carrying serialized commands as UTF-8 bytes
 * inside a KByteArray.
 */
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

			// A null class returns null without parsing.
			return clazz?.let {
				gson.fromJson(json, it)
			}
		}

	/**
	 * The payload is UTF-8, as commandSerialization writes it.
	 */
	fun jsonDeserialization(payLoad: KByteArray) = String(payLoad.getBytes(), Charsets.UTF_8)
}
