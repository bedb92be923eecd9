/*
 * Maps a TextToSpeech engine to an Observable that speaks the stored text on subscription. It
 * emits the engine and completes once the utterance is done or has failed, and unsubscribing stops
 * the speech.
 */
package com.pspdfkit.framework.text;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;

/**
 * Speaks the provided text using TTS asynchronously.
 */
public final class TtsSpeakFunction implements Func1 {
    final String text;

    public TtsSpeakFunction(String text) {
        this.text = text;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object call(final Object o) {
        final TextToSpeech tts = (TextToSpeech) o;
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(final Object o) {
                final Subscriber subscriber = (Subscriber) o;
                // Stops any speech already in progress before this subscriber's listener replaces
                // the previous one.
                tts.stop();
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(final String utteranceId) {
                        // If the subscriber has already left by the time speech starts, the speech
                        // is cut off at once.
                        if (subscriber.isUnsubscribed()) {
                            tts.stop();
                        }
                    }

                    @Override
                    public void onDone(final String utteranceId) {
                        subscriber.onNext(tts);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(final String utteranceId) {
                        // A failed utterance is reported like a finished one, so the engine still
                        // reaches the next step, for example to be shut down.
                        subscriber.onNext(tts);
                        subscriber.onCompleted();
                    }
                });
                // Stops speaking when the subscriber unsubscribes.
                subscriber.add(new Subscription() {
                    // The flag is volatile because unsubscribe may run on a different thread from
                    // the one that reads it.
                    private volatile boolean unsubscribed;

                    @Override
                    public void unsubscribe() {
                        unsubscribed = true;
                        tts.stop();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return unsubscribed;
                    }
                });
                // The four-argument speak exists only from API level 21, so older releases use the
                // three-argument form, and both flush the queue.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Flush the queue and speak the new text, without extra parameters.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        });
    }
}
