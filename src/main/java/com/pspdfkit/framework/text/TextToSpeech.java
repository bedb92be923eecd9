package com.pspdfkit.framework.text;

import android.content.Context;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Reads text aloud with the system's speech engine, which is shut down when speaking ends.
 */
public final class TextToSpeech {

    /**
     * @return unsubscribe to stop speaking.
     */
    @SuppressWarnings("unchecked")
    public static Subscription speak(Context context, String text) {
        return Observable.defer(new TtsEngineSupplier(context.getApplicationContext()))
                .flatMap(new TtsSpeakFunction(text))
                .subscribeOn(Schedulers.io())
                .subscribe(new TtsShutdownSubscriber());
    }
}
