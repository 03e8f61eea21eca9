/*
 * Keeps the app's settings in one private SharedPreferences file, with a read and a write function
 * for each key. setSharedPreferences must run before any other call, because every read and write
 * goes through the lateinit field, which throws until it is set. Every write uses apply, so the
 * change reaches disk asynchronously while reads in the same process already see the new value.
 * Both enums are stored by ordinal, so reordering MeasureModality or LanguageConfig changes the
 * meaning of values already stored.
 */
package it.evviria.adaptica.baseadaptica

import android.content.Context
import android.content.SharedPreferences
import it.evviria.adaptica.baseadaptica.data.enum_data.LanguageConfig
import it.evviria.adaptica.baseadaptica.data.enum_data.MeasureModality

/**
 * The app's stored settings, on one SharedPreferences file set up by the application.
 */
object AdapticaPreferences {

    private const val PREFERENCES_NAME = "adaptica_preferences"
    private const val KEY_DISCLAIMER_STATUS = "disclaimer_status"
    private const val KEY_MEASURE_MODALITY = "measure_modality"
    private const val KEY_TOKEN = "token"
    private const val KEY_LANGUAGE = "language"
    private const val KEY_FIRST_LINE = "first_line"
    private const val KEY_SECOND_LINE = "second_line"
    private const val KEY_THIRD_LINE = "third_line"
    private const val KEY_SHARED_FOLDER_URL = "shared_folder_url"

    /**
     * Set only by setSharedPreferences; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences

    fun setSharedPreferences(context: Context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun readDisclaimerStatus(): Boolean = sharedPreferences.getBoolean(KEY_DISCLAIMER_STATUS, false)

    fun writeDisclaimerStatus(status: Boolean) = sharedPreferences.edit().putBoolean(KEY_DISCLAIMER_STATUS, status).apply()

    /**
     * With no stored value this reads MODALITY_2WIN. A stored ordinal outside the enum's range
     * makes the array index throw.
     */
    fun readMeasureModality(): MeasureModality =
        MeasureModality.values()[sharedPreferences.getInt(KEY_MEASURE_MODALITY, MeasureModality.MODALITY_2WIN.ordinal)]

    fun writeMeasureModality(modality: MeasureModality) = sharedPreferences.edit().putInt(KEY_MEASURE_MODALITY, modality.ordinal).apply()

    fun readToken(): String? = sharedPreferences.getString(KEY_TOKEN, null)

    /**
     * Writing null removes the key, and readToken then returns null again.
     */
    fun writeToken(token: String?) = sharedPreferences.edit().putString(KEY_TOKEN, token).apply()

    fun readLanguage(): LanguageConfig =
        LanguageConfig.values()[sharedPreferences.getInt(KEY_LANGUAGE, LanguageConfig.ENGLISH.ordinal)]

    fun writeLanguage(language: LanguageConfig) = sharedPreferences.edit().putInt(KEY_LANGUAGE, language.ordinal).apply()

    /**
     * getString is declared nullable, so the elvis keeps the result non-null. An absent key reads
     * as an empty string; the same holds for the other two lines and the folder address.
     */
    fun readFirstLine(): String = sharedPreferences.getString(KEY_FIRST_LINE, "") ?: ""

    fun writeFirstLine(value: String) = sharedPreferences.edit().putString(KEY_FIRST_LINE, value).apply()

    fun readSecondLine(): String = sharedPreferences.getString(KEY_SECOND_LINE, "") ?: ""

    fun writeSecondLine(value: String) = sharedPreferences.edit().putString(KEY_SECOND_LINE, value).apply()

    fun readThirdLine(): String = sharedPreferences.getString(KEY_THIRD_LINE, "") ?: ""

    fun writeThirdLine(value: String) = sharedPreferences.edit().putString(KEY_THIRD_LINE, value).apply()

    /**
     * Holds the value$value2$username$password text that SharedFolderManager parses.
     */
    fun readSharedFolderUrl(): String = sharedPreferences.getString(KEY_SHARED_FOLDER_URL, "") ?: ""

    fun writeSharedFolderUrl(value: String) = sharedPreferences.edit().putString(KEY_SHARED_FOLDER_URL, value).apply()
}
