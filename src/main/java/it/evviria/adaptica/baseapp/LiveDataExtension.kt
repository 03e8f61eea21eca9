package it.evviria.adaptica.baseapp

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

/**
 * Observes a LiveData of Result, handing successes to onSuccess and failures to onError.
 */
fun <T> LiveData<Result<T>>.observe(owner: LifecycleOwner, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) =
    observe(owner, Observer { result -> result?.fold(onSuccess, onError) })

@JvmName("observeResult")
fun <T> observe(liveData: LiveData<Result<T>>, owner: LifecycleOwner, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) =
    liveData.observe(owner, onSuccess, onError)

/**
 * Observes only the values set from now on, not the one the LiveData already holds.
 */
fun <T> LiveData<T>.observeNext(owner: LifecycleOwner, onChanged: (T) -> Unit) {
    var skip = value != null
    observe(owner, Observer { if (skip) skip = false else onChanged(it) })
}

/**
 * Calls onSelected with the index of each page the pager settles on.
 */
fun ViewPager.onPageSelected(onSelected: (Int) -> Unit) =
    addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = onSelected(position)
    })
