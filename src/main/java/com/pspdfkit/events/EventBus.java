package com.pspdfkit.events;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * An EventBus that is based on rx.Observable.
 */
public class EventBus {

    /**
     * Serialized so that post may be called from any thread without breaking the subject's
     * ordering rules.
     */
    private final Subject<Events.Event, Events.Event> bus;

    public EventBus() {
        this.bus = new SerializedSubject<Events.Event, Events.Event>(PublishSubject.<Events.Event>create());
    }

    /**
     * A null event throws NullPointerException through toString before anything is published.
     */
    public void post(final Events.Event event) {
        // Log arguments only; nothing is logged.
        final Object[] logArgs = new Object[] { event.toString() };
        // A PublishSubject delivers only to current subscribers; events posted before subscribing
        // are lost.
        bus.onNext(event);
    }

    public Observable<Events.Event> events() {
        return bus;
    }

    /**
     * Delivery on the main thread is queued, so it may happen after post returns.
     */
    public Observable<Events.Event> eventsMainThread() {
        return bus.observeOn(AndroidSchedulers.mainThread());
    }

    /* Event filters! */

    /**
     * Filters on event types.
     * @param type the event type to get updates on.
     * @param <T> the generic type specifier. Should be sub-class of Events.Event.
     */
    public <T extends Events.Event> Observable<T> eventsWithType(final Class<T> type) {
        // Passes events that are instances of type, including subclasses; cast cannot fail after
        // this filter.
        return bus
                .filter(new Func1<Events.Event, Boolean>() {
                    @Override
                    public Boolean call(Events.Event o) {
                        return type.isInstance(o);
                    }
                })
                .cast(type);
    }

    /**
     * Filters on event types and runs results on MainThread.
     * @param type the event type to get updates on.
     * @param <T> the generic type specifier. Should be sub-class of Events.Event.
     */
    public <T extends Events.Event> Observable<T> eventsWithTypeMainThread(final Class<T> type) {
        return bus
                .filter(new Func1<Events.Event, Boolean>() {
                    @Override
                    public Boolean call(Events.Event o) {
                        return type.isInstance(o);
                    }
                })
                .cast(type)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Completes the subject for good: later posts reach nobody and new subscribers only get
     * completion.
     */
    public void clearSubscriptions() {
        bus.onCompleted();
    }

}
