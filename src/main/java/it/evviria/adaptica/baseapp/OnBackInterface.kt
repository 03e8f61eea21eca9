package it.evviria.adaptica.baseapp

/**
 * A fragment that handles the back key itself instead of letting BaseActivity finish.
 */
interface OnBackInterface {
    fun onBackPressed()
}
