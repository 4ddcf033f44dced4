/*
 * A process-wide hub with two independent channels for android.os.Message: an RxJava PublishRelay
 * and a private EventBus instance separate from the EventBus default. A message posted to one
 * channel never reaches subscribers of the other. The constants are event codes for these
 * messages, and each ENTER and EXIT pair is one apart.
 */
package com.cylerex.inner.overlay

import android.annotation.SuppressLint
import android.os.Message

import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

internal object RxRelay {

    /**
     * PublishRelay keeps no history, so a subscriber gets only messages posted after it
     * subscribed. accept never terminates the stream.
     */
    private val relay: PublishRelay<Message> by lazy(LazyThreadSafetyMode.SYNCHRONIZED){
        PublishRelay.create()
    }

    private val eventBus:EventBus by lazy(LazyThreadSafetyMode.SYNCHRONIZED){
        EventBus.builder().build()
    }

    internal const val EVENT_NODE_INFO_DOWN = 10
    internal const val EVENT_NODE_INFO_MULTI = 20
    internal const val EVENT_PACKAGE_NAME_CHANGE = 30
    internal const val EVENT_IDLE_ENTER = 100
    internal const val EVENT_IDLE_EXIT = 101
    internal const val EVENT_LIGHT_ENTER = 110
    internal const val EVENT_LIGHT_EXIT = 111
    internal const val EVENT_DARK_ENTER = 120
    internal const val EVENT_DARK_EXIT = 121
    internal const val EVENT_DETECT_ENTER = 130
    internal const val EVENT_DETECT_EXIT = 131
    internal const val EVENT_FIND_LOCATION_ENTER = 140

    internal const val EVENT_MENU_ENTER = 150
    internal const val EVENT_MENU_EXIT = 151
    internal const val EVENT_HIGHLIGHT_ENTER = 160
    internal const val EVENT_HIGHLIGHT_EXIT = 161
    internal const val EVENT_INVISIBLE_ENTER = 170
    internal const val EVENT_COPY_ENTER = 180

    fun post(message:Message){
        relay.accept(message)
    }

    fun postByEventBus(message: Message){
        eventBus.post(message)
    }

    fun registerByEventBus(subscriber: Any){
        try{
            if (eventBus.isRegistered(subscriber)){
                return
            }
            eventBus.register(subscriber)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun unregisterByEventBus(subscriber: Any){
        try{
            if (!eventBus.isRegistered(subscriber)){
                return
            }
            synchronized(eventBus) {
                eventBus.unregister(subscriber)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * subscribeOn only moves the subscribe call. The relay emits on whichever thread calls post,
     * so the observer sees messages on that thread and receives its Disposable through
     * onSubscribe.
     */
    @SuppressLint("CheckResult")
    fun subscribe(subscribeOn: Scheduler = AndroidSchedulers.mainThread(),observer:Observer<Message>){
        relay.subscribeOn(subscribeOn).subscribe(observer)
    }

    /**
     * Delivers each message on the main thread and returns the Disposable the caller must dispose
     * to stop receiving. If onNext throws, RxJava routes the error to the second lambda, which
     * prints it, and this subscription ends.
     */
    fun subscribe(onNext:(m:Message)->Unit):Disposable{
        return relay.subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                           onNext.invoke(it)
                       },{
                           it.printStackTrace()
                       })
    }
}
