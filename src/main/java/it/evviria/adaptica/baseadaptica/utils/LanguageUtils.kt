package it.evviria.adaptica.baseadaptica.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlin.system.exitProcess

/**
 * A utility object for handling language-related operations in the application.
 */
object LanguageUtils {
    // Language constants
    const val LANGUAGE_CHINESE: String = ""
    const val LANGUAGE_TRADITIONAL_CHINESE: String = ""
    const val LANGUAGE_ENGLISH: String = ""
    const val LANGUAGE_IT: String = ""
    const val LANGUAGE_CESKY: String = ""
    const val LANGUAGE_PT: String = ""
    const val LANGUAGE_POLSKI: String = ""
    const val LANGUAGE_ESPANOL: String = ""
    const val LANGUAGE_FRANCAIS: String = "french"
    const val LANGUAGE_DEUTSCH: String = "german"


    /**
     * HashMap containing language-locale pairs for all supported languages.
     */
    private val languagesList: HashMap<String, Locale> = object : HashMap<String, Locale>(3) {
        init {
            put(LANGUAGE_ENGLISH, Locale.ENGLISH)
            put(LANGUAGE_CHINESE, Locale.CHINESE)
            put(LANGUAGE_TRADITIONAL_CHINESE, Locale.TRADITIONAL_CHINESE)
            put(LANGUAGE_IT, Locale("", ""))
            put(LANGUAGE_CESKY, Locale("", ""))
            put(LANGUAGE_PT, Locale("", ""))
            put(LANGUAGE_POLSKI, Locale("", ""))
            put(LANGUAGE_ESPANOL, Locale("", ""))
            put(LANGUAGE_FRANCAIS, Locale.FRENCH)
            put(LANGUAGE_DEUTSCH, Locale.GERMAN)
        }
    }

    /**
     * Changes the application language to the specified language and terminates the process.
     *
     * @param activity The activity where the language change is invoked.
     * @param language The new language to be set.
     * @param cls Not used.
     */
    fun changeAppLanguage(
        activity: AppCompatActivity,
        language: String,
        cls: Class<*>?
    ) {
        setCurrentLanguage(activity, language)
        exitProcess(0)
    }

    /**
     * Sets the current language for the application context.
     *
     * @param context The context in which the language change is applied.
     * @param language The new language to be set.
     */
    fun setCurrentLanguage(context: Context, language: String) {
        val resources: Resources = context.getResources()
        val configuration: Configuration = resources.getConfiguration()

        val locale: Locale? = getLocaleByLanguage(if (language.isEmpty()) LANGUAGE_ENGLISH else language)
        if (locale != null) {
            Log.e("Language", "SetCurrentLanguage " + locale.language)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale)
        } else {
            configuration.locale = locale
        }

        val displayMetrics: DisplayMetrics? = resources.displayMetrics

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.updateConfiguration(configuration, displayMetrics)
        } else {
            resources.updateConfiguration(configuration, displayMetrics)
        }
    }

    /**
     * Checks if the provided language is supported.
     *
     * @param language The language to be checked.
     * @return `true` if the language is supported, `false` otherwise.
     */
    private fun isContainsKeyLanguage(language: String): Boolean {
        return languagesList.containsKey(language)
    }

    /**
     * Retrieves the Locale object corresponding to the provided language.
     * Falls back to the default locale if its language matches a supported one.
     *
     * @param language The language for which the Locale is needed.
     * @return The Locale object corresponding to the provided language.
     * @throws Exception if no matching language is found.
     */
    fun getLocaleByLanguage(language: String): Locale? {
        if (isContainsKeyLanguage(language)) {
            Log.e("Language", "found "+language + " in list")
            return languagesList.get(language)
        } else {
            Log.e("Language", "Getting default locale information")
            val locale: Locale = Locale.getDefault()
            for (key in languagesList.keys) {
                val supportedLocale = languagesList.get(key)!!
                if (TextUtils.equals(
                        supportedLocale.language,
                        locale.language
                    )
                ) {
                    Log.e("Language", "found "+language + " in textutils")
                    return locale
                }
            }
            Log.e("Language","no language in list")

            throw Exception("language not found")
        }
    }
}
