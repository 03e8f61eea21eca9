package it.evviria.adaptica.baseadaptica.data.enum_data

/**
 * Questa enumerazione rappresenta le lingue supportate nella configurazione dell'app.
 */
enum class LanguageConfig() {
    ENGLISH,
    POLSKI,
    CESKY,
    PORTUGUES,
    ITALIANO,
    ESPANOL,
    FRANCAIS,
    DEUTSCH
}
