/*
 * Maps version strings onto the two version enums and checks that an app version and a Kaleidos
 * version sit at the same enum position. Lookups fall back to UPDATE when nothing matches, and the
 * check throws when the enums differ in length.
 */
package it.evviria.adaptica.utils

/**
 * Needs an exact string match, so an unknown string such as "1.2.8" yields UPDATE.
 */
fun String.toAppVersion(): AppVersion {
    return AppVersion.values().indexOfFirst {
        it.version == this
    }.let {
        when(it){
            -1 -> AppVersion.UPDATE
            else -> AppVersion.values()[it]
        }
    }
}

fun String.toKaleidosVersion(): KaleidosVersion {
    return KaleidosVersion.values().indexOfFirst {
        it.version == this
    }.let {
        when(it){
            -1 -> KaleidosVersion.UPDATE
            else -> KaleidosVersion.values()[it]
        }
    }
}

/**
 * Pairing is by ordinal, so 1.3.0 matches 5.5.0 and UPDATE matches UPDATE; when lengths differ,
 * the longer enum decides which message is thrown.
 */
fun isVersionCorrect(appVersion: AppVersion, kaleidosVersion: KaleidosVersion): Boolean{
    return AppVersion.values().size.let { appSize ->
        KaleidosVersion.values().size.let { kaleidosSize ->
            if (appSize == kaleidosSize) {
                appVersion.ordinal == kaleidosVersion.ordinal
            } else {
                if (appSize > kaleidosSize)
                    throw Throwable("Update Kaleidos Version")
                else {
                    throw Throwable("Update App Version")
                }
            }
        }
    }
}
