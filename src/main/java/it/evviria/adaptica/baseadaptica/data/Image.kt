package it.evviria.adaptica.baseadaptica.data

/**
 * A stored picture of a measure, shown by the photo library.
 */
data class Image(
    val title: String,
    val imagePath: String
)
