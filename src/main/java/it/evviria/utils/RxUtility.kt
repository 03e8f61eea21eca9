package it.evviria.utils

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Runs block on the io scheduler; errors are swallowed so a failing block does not reach the
 * global Rx error handler.
 */
fun <T> T.executeInBackground(block: () -> Unit): Disposable =
	Completable.fromAction(block).subscribeOn(Schedulers.io()).subscribe({}, {})

fun <T> T.executeInBackgroundWithDisposable(block: () -> Unit): Disposable = executeInBackground(block)

/**
 * Runs block once after the delay, on the computation scheduler.
 */
fun <T> T.executeAfter(delay: Long, unit: TimeUnit, block: () -> Unit): Disposable =
	Completable.timer(delay, unit).subscribe(block, {})

fun <T> T.executeInBackgroundAfter(delay: Long, unit: TimeUnit, block: () -> Unit): Disposable =
	Completable.timer(delay, unit, Schedulers.io()).subscribe(block, {})

fun <T> T.executeInMain(scheduler: Scheduler, block: () -> Unit): Disposable =
	Completable.fromAction(block).subscribeOn(scheduler).subscribe({}, {})

/**
 * Waits on a background timer, then runs block on the given (main) scheduler.
 */
fun <T> T.executeInMainAfter(delay: Long, unit: TimeUnit, scheduler: Scheduler, block: () -> Unit): Disposable =
	Completable.timer(delay, unit).observeOn(scheduler).subscribe(block, {})

/**
 * Emits on the scheduler for the given time, then completes.
 */
fun <T> Observable<T>.executeOnSchedulerUntil(time: Long, unit: TimeUnit, scheduler: Scheduler): Observable<T> =
	subscribeOn(scheduler).observeOn(scheduler).take(time, unit, scheduler)

/**
 * Subscribes on the io scheduler and fails with a TimeoutException when no value arrives in time.
 */
fun <T> Single<T>.executeInBackgroundUntil(time: Long, unit: TimeUnit): Single<T> =
	subscribeOn(Schedulers.io()).timeout(time, unit, Schedulers.io())

fun Disposable?.safeDispose() {
	if (this != null && !isDisposed) dispose()
}
