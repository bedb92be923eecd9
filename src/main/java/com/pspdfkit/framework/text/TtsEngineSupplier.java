/*
 * Creates a text-to-speech engine and blocks the calling thread until it has initialized, then
 * wraps it in an Observable. A failed initialization leaves awaitEngine returning null, and this
 * is thrown as TtsInitException instead.
 */
package com.pspdfkit.framework.text;

import android.content.Context;

import rx.Observable;
import rx.functions.Func0;

public final class TtsEngineSupplier implements Func0 {
    final Context context;

    public TtsEngineSupplier(Context context) {
        this.context = context;
    }

    @Override
    public Object call() {
        TextToSpeechHelper.TtsEngineHolder ttsHolder = new TextToSpeechHelper.TtsEngineHolder(context);
        if (ttsHolder.awaitEngine() == null) {
            throw new TextToSpeechHelper.TtsInitException();
        }
        return Observable.just(ttsHolder.awaitEngine());
    }
}
