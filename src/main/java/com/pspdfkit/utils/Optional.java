/*
 * Wraps a possibly absent value in an RxJava Observable that emits either one item or none, so
 * presence means the observable is not empty. Every accessor blocks on that observable to answer
 * synchronously. map and filter pass their results back through ofNullable, so a null result turns
 * into an empty Optional. The nested Objects helper provides the null checks the methods apply to
 * their arguments.
 */
package com.pspdfkit.utils;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Rx based Optional.
 */
public class Optional<T> {
    public static final class Objects {
        public static <T> T requireNonNull(T obj) {
            if (obj == null) {
                throw new NullPointerException();
            }
            return obj;
        }
    }

    /**
     * Creates an Optional with a non null value.
     */
    public static <U> Optional<U> of(U value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return new Optional<>(Observable.just(value));
    }

    /**
     * Returns an Optional specifying its value based on whether the nullable argument is presence or not.
     */
    public static <U> Optional<U> ofNullable(U value) {
        if (value == null) {
            return empty();
        } else {
            return of(value);
        }
    }

    /**
     * Create an Optional without a value.
     */
    public static <U> Optional<U> empty() {
        return new Optional<>(Observable.<U>empty());
    }

    private final Observable<T> observable;

    private Optional(Observable<T> observable) {
        super();
        this.observable = observable;
    }

    /**
     * isEmpty emits exactly one boolean, so single cannot fail here.
     */
    public boolean isPresent() {
        //noinspection ConstantConditions
        return !observable.isEmpty().toBlocking().single();
    }

    public void ifPresent(Action1<? super T> action) {
        if (isPresent()) {
            // A null action is only rejected when a value is present.
            observable.subscribe(Objects.requireNonNull(action));
        }
    }

    public T get() {
        // On an empty Optional, single throws NoSuchElementException instead of returning null.
        return observable.toBlocking().single();
    }

    public T orElse(T other) {
        return observable.defaultIfEmpty(other).toBlocking().single();
    }

    /**
     * other is called only when no value is present, whereas the argument to orElse is evaluated
     * by the caller in every case.
     */
    public T orElseCall(Func0<? extends T> other) {
        if (isPresent()) {
            return get();
        } else {
            return other.call();
        }
    }

    public <X extends Throwable> T orElseThrow(Func0<? extends X> exceptionSupplier) throws X {
        if (!isPresent()) {
            throw exceptionSupplier.call();
        }
        return get();
    }

    public Optional<T> filter(final Func1<? super T, Boolean> predicate) {
        Objects.requireNonNull(predicate);
        // A value failing the predicate is dropped, singleOrDefault turns that into null, and
        // ofNullable turns null into empty: with value 5, the predicate x > 3 keeps 5 and x > 10
        // gives empty.
        return ofNullable(observable.filter(new Func1<T, Boolean>() {
            @Override
            public Boolean call(T t) {
                return predicate.call(t);
            }
        }).toBlocking().singleOrDefault(null));
    }

    public <U> Optional<U> map(final Func1<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        return ofNullable(observable.map(new Func1<T, U>() {
            @Override
            public U call(T t) {
                return mapper.call(t);
            }
        }).toBlocking().singleOrDefault(null));
    }

    public <U> Optional<U> flatMap(final Func1<? super T, Optional<U>> mapper) {
        Objects.requireNonNull(mapper);
        return observable.flatMap(new Func1<T, Observable<Optional<U>>>() {
            @Override
            public Observable<Optional<U>> call(T t) {
                // The mapper must return a non-null Optional; for an empty source it is never
                // called and the default empty Optional is returned.
                return Observable.just(Objects.requireNonNull(mapper.call(t)));
            }
        }).toBlocking().singleOrDefault(Optional.<U>empty());
    }
}
