// Stand-in for the Baidu speech SDK's SpeechSynthesizer (the SDK is not served): it hands the text on to
// Android's own TextToSpeech engine.
package com.baidu.tts.client;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class SpeechSynthesizer {
    private static SpeechSynthesizer instance;
    private Context context;
    private TextToSpeech tts;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) instance = new SpeechSynthesizer();
        return instance;
    }

    /** A different context gets its own engine at the next initTts. */
    public void setContext(Context context) {
        if (context != this.context) tts = null;
        this.context = context;
    }

    /** Starts the engine; 0 when it could be started. */
    public int initTts(TtsMode mode) {
        if (context == null) return -1;
        if (tts == null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) tts.setLanguage(Locale.CHINA);
                }
            });
        }
        return 0;
    }

    /** Queues the text behind what is being spoken; 0 when queued. */
    public int speak(String text, String utteranceId) {
        if (tts == null) return -1;
        return tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
    }

    public int stop() {
        return tts == null ? -1 : tts.stop();
    }
}
