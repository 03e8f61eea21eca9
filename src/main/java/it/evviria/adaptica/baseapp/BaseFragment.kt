package it.evviria.adaptica.baseapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A screen's fragment: inflates getLayout(), then, once the view exists, runs onStartView (host
 * and view model), onInitView (views) and onInitObservers (data), in that order.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayout(): Int

    abstract fun onStartView()

    abstract fun onInitView()

    abstract fun onInitObservers()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onStartView()
        onInitView()
        onInitObservers()
    }
}
