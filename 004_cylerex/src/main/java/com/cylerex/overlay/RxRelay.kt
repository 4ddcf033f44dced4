/*
 * Process-wide event hub with two separate channels for android.os.Message: an RxJava PublishRelay
 * through post and subscribe, and the default EventBus through postByEventBus and register. The
 * relay keeps no history, so a subscriber never sees a message posted before it subscribed. The
 * constants are message codes, and each exit value is one above its matching enter value.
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
    private val relay by lazy { PublishRelay.create<Message>() }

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

    private val eventBus by lazy { EventBus.getDefault() }

    fun post(message: Message) {
        relay.accept(message)
    }

    fun postByEventBus(message: Message) {
        eventBus.post(message)
    }

    fun registerByEventBus(subscriber: Any) {
        // Registration failures, such as a subscriber with no EventBus subscribe methods, are
        // printed instead of thrown. The isRegistered check stops a second call from throwing.
        try {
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

    fun subscribe(
        subscribeOn: Scheduler = AndroidSchedulers.mainThread(),
        observer: Observer<Message>
    ) {
        // No observeOn is applied, so the observer runs on the thread that called post.
        relay.subscribeOn(subscribeOn).subscribe(observer)
    }

    /**
     * The caller must dispose the returned Disposable to stop delivery. Events are moved to the
     * main thread before onNext runs.
     */
    fun subscribe(onNext: (Message) -> Unit): Disposable {
        return relay.subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onNext(it) },
                { it.printStackTrace() }
            )
    }
}
