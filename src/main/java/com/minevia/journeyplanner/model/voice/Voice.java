/*
 * Speaks one piece of text aloud through the platform text-to-speech engine and then releases the
 * engine. The constructor starts the engine with this object as listener, onInit speaks the text
 * once the engine reports success, and onUtteranceCompleted shuts the engine down.
 */
package com.minevia.journeyplanner.model.voice;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class Voice implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

    private TextToSpeech tts;
    String text;

    /**
     * Returns before any speech starts; speaking happens later in onInit.
     */
    public Voice(Activity parent, String text){
        this.text = text;
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try {
            tts = new TextToSpeech(parent, this);
            tts.setOnUtteranceCompletedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInit(int initStatus) {
        // If the engine fails to start, it is shut down and nothing is spoken.
        if (initStatus != TextToSpeech.SUCCESS) {
            if (tts != null) {
                tts.shutdown();
            }
            return;
        }
        tts.setLanguage(Locale.getDefault());
        // an utterance id is needed for the completion callback to fire
        HashMap<String, String> options = new HashMap<String, String>();
        options.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "voice");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, options);
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // After this shutdown the instance cannot speak again.
        tts.shutdown();
    }
}
