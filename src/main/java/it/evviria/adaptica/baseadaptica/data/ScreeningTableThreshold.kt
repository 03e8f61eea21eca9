package it.evviria.adaptica.baseadaptica.data

/**
 * Screening outcome of a measure: per finding, the threshold text of its age range and whether
 * the measure passed it (null when it could not be judged).
 */
data class ScreeningTableThreshold(
    val hyperopia: Pair<String, Boolean?>? = null,
    val myopia: Pair<String, Boolean?>? = null,
    val astigmatism: Pair<String, Boolean?>? = null,
    val anisometropia: Pair<String, Boolean?>? = null,
    val anisocoria: Pair<String, Boolean?>? = null,
    val gaze: Pair<String, Boolean?>? = null
)
