/*
 * Broadcasts android.os.Message objects over two separate channels held by one singleton: an
 * RxJava PublishRelay fed by post and read through either subscribe overload, and a private
 * EventBus fed by postByEventBus and read by objects passed to registerByEventBus. A message
 * posted on one channel never reaches listeners of the other. The integer constants are event
 * codes, mostly ENTER/EXIT pairs one apart.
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
     * A PublishRelay passes each message only to observers subscribed at that moment, with no
     * replay, and never terminates.
     */
    private val relay: PublishRelay<Message> by lazy { PublishRelay.create<Message>() }
    /**
     * A bus built here is not EventBus.getDefault(), so subscribers registered on the default bus
     * see none of these messages.
     */
    private val eventBus: EventBus by lazy { EventBus.builder().build() }

    fun post(message: Message) {
        relay.accept(message)
    }

    fun postByEventBus(message: Message) {
        eventBus.post(message)
    }

    fun registerByEventBus(subscriber: Any) {
        // EventBus throws when a subscriber has no @Subscribe methods; the catch turns that into a
        // printed trace.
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
        // The relay is hot, so this scheduler only moves the subscription step: onNext runs on
        // whichever thread called post.
        relay.subscribeOn(subscribeOn).subscribe(observer)
    }

    fun subscribe(onNext: (Message) -> Unit): Disposable {
        // If onNext throws, the error lambda runs and this subscription ends; callers must dispose
        // the returned Disposable.
        return relay
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onNext(it) }, { it.printStackTrace() })
    }

    const val EVENT_NODE_INFO_DOWN = 10
    const val EVENT_NODE_INFO_MULTI = 20
    const val EVENT_ACTIVITY_CHANGE = 40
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
