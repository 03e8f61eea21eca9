/*
 * Receives a CustomScrollView's new and previous horizontal and vertical scroll offsets.
 */
package it.evviria.adaptica.presentation.widget

interface ScrollViewListener {
    fun onScrollChanged(
        scrollView: CustomScrollView,
        x: Int, y: Int, oldx: Int, oldy: Int
    )
}
