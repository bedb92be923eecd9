/*
 * Receives each engine that is emitted once speaking ends and shuts it down to release it. Errors
 * are only logged, and completion needs no work.
 */
package com.pspdfkit.framework.text;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.pspdfkit.framework.utilities.PDFLog;

import rx.Subscriber;

/**
 * Upon completion of a TTS attempt, shuts down the engine.
 */
public final class TtsShutdownSubscriber extends Subscriber {
    @SuppressWarnings("deprecation")
    @Override
    public void onCompleted() {}

    @Override
    @SuppressWarnings("deprecation")
    public void onError(Throwable e) {
        PDFLog.logError(Log.ERROR, "PSPDFKit.TTS", "Speaking failed: " + e.getMessage(), e);
    }

    /**
     * The value is expected to be the TextToSpeech engine that TtsSpeakFunction emits after its
     * utterance ends.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onNext(Object value) {
        ((TextToSpeech) value).shutdown();
    }
}
