/*
 * Process-wide hub with two separate channels for android.os.Message objects. One is an Rx
 * PublishRelay: post feeds it and either subscribe overload reads it. The other is a private
 * EventBus instance: postByEventBus feeds it and objects registered here read it. A message never
 * crosses from one channel to the other. The constants are event codes grouped by tens, with each
 * EXIT one above its ENTER.
 */
package com.cylerex.overlay

import android.os.Message
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

object RxRelay {

    /**
     * PublishRelay replays nothing, so a message reaches only subscribers attached when post runs,
     * and it never completes or errors.
     */
    private val relay: PublishRelay<Message> by lazy { PublishRelay.create<Message>() }

    private val eventBus: EventBus by lazy { EventBus.builder().build() }

    fun post(message: Message) {
        relay.accept(message)
    }

    fun postByEventBus(message: Message) {
        eventBus.post(message)
    }

    fun registerByEventBus(subscriber: Any) {
        try {
            // The isRegistered check makes a repeated registration a no-op; other EventBus
            // failures are printed and swallowed.
            if (!eventBus.isRegistered(subscriber)) {
                eventBus.register(subscriber)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun unregisterByEventBus(subscriber: Any) {
        try {
            if (eventBus.isRegistered(subscriber)) {
                synchronized(eventBus) {
                    eventBus.unregister(subscriber)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * for mainThread
     */
    fun subscribe(
        subscribeOn: Scheduler = AndroidSchedulers.mainThread(),
        observer: Observer<Message>
    ) {
        // subscribeOn moves only the subscription step; with no observeOn, messages reach the
        // observer on whichever thread called post.
        relay
            .subscribeOn(subscribeOn)
            .subscribe(observer)
    }

    /**
     * onNext runs on the main thread; an exception it throws is printed and ends this
     * subscription. Dispose the returned Disposable to stop delivery.
     */
    fun subscribe(onNext: (t: Message) -> Unit): Disposable =
        relay
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onNext(it) },
                { it.printStackTrace() }
            )

    const val EVENT_NODE_INFO_DOWN = 10
    const val EVENT_NODE_INFO_MULTI = 20
    const val EVENT_PACKAGE_NAME_CHANGE = 30

    const val EVENT_IDLE_ENTER = 100
    const val EVENT_IDLE_EXIT = 101

    const val EVENT_LIGHT_ENTER = 110
    const val EVENT_LIGHT_EXIT = 111

    const val EVENT_DARK_ENTER = 120
    const val EVENT_DARK_EXIT = 121

    const val EVENT_DETECT_ENTER = 130
    const val EVENT_DETECT_EXIT = 131

    const val EVENT_FIND_LOCATION_ENTER = 140

    const val EVENT_MENU_ENTER = 150
    const val EVENT_MENU_EXIT = 151

    const val EVENT_HIGHLIGHT_ENTER = 160
    const val EVENT_HIGHLIGHT_EXIT = 161

    const val EVENT_INVISIBLE_ENTER = 170

    const val EVENT_COPY_ENTER = 180
    

}
