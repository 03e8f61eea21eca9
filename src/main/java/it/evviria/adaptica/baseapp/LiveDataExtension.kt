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
 * Calls onSelected with the index of each page the pager settles on.
 */
fun ViewPager.onPageSelected(onSelected: (Int) -> Unit) =
    addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = onSelected(position)
    })
