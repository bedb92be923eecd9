package com.pspdfkit.framework.text;

import android.content.Context;
import android.os.ConditionVariable;
import android.speech.tts.TextToSpeech;

/**
 * Helpers for the {@link android.speech.tts.TextToSpeech} API.
 */
public final class TextToSpeechHelper {

    /**
     * Thrown by TtsEngineSupplier when the engine fails to initialize.
     */
    public static final class TtsInitException extends RuntimeException {}

    /**
     * Holds a TTS engine and lets callers wait until it has finished initializing.
     */
    static final class TtsEngineHolder implements TextToSpeech.OnInitListener {
        public TtsEngineHolder(Context context) {
            this.initialized = new ConditionVariable(false);
            // onInit may be called before this assignment finishes, which is why engine is not
            // final and is set to null on error.
            this.engine = new TextToSpeech(context, this);
        }

        private final ConditionVariable initialized;

        private TextToSpeech engine;

        /**
         * This function is called when the engine has finished initializing.
         */
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.ERROR) {
                if (engine != null) {
                    engine.shutdown();
                }
                engine = null;
            }
            // Release waiting callers on failure too, they get a null engine then.
            initialized.open();
        }

        /**
         * Blocks the current thread until the underlying engine has finished loading.
         */
        public TextToSpeech awaitEngine() {
            // Must not be called on the thread that delivers onInit, or it blocks forever.
            initialized.block();
            return engine;
        }
    }

}
