package quadetia.dubanzhushou;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;

import java.util.List;

import quadetia.service.LocationService;

/**
 * Holds the application, the location service and speech.
 */
public class MyApplication extends Application {
    public static MyApplication application;
    public LocationService locationService;
    public static TtsMode ttsMode = TtsMode.MIX;
    public static SpeechSynthesizer synthesizer;
    /** Set when speech is ready, cleared once the welcome has been spoken. */
    public static boolean speakstart;
    public static boolean canspeakmima = true;
    public static boolean canspeakpishiandjindu = true;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        locationService = new LocationService(getApplicationContext());
    }

    /**
     * The back end's address: the given one, or, when the system property duban.server is set (such as
     * http://127.0.0.1:8080), the same path on that server.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("duban.server");
        if (server == null || server.isEmpty()) return url;
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    public static void initialTts() {
        synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(application);
        speakstart = synthesizer.initTts(ttsMode) == 0;
    }

    /** Whether the voice switch in the settings is on (it is until turned off). */
    public static boolean canyuyin() {
        return !application.getSharedPreferences("data", Context.MODE_PRIVATE).getString("yuyin", "on").equals("off");
    }

    public static void speak(String text) {
        if (synthesizer == null || !canyuyin()) return;
        synthesizer.speak(text, null);
    }

    /** Speaks the texts one after another; each pair is a text and its utterance id. */
    public static void batchSpeak(List<Pair<String, String>> texts) {
        if (synthesizer == null || !canyuyin()) return;
        for (Pair<String, String> text : texts) {
            synthesizer.speak(text.first, text.second);
        }
    }
}
