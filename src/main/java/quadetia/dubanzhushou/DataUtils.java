/*
 * Stores small string values in the app's private "data" preferences; a key never set reads back
 * as an empty string.
 */
package quadetia.dubanzhushou;

import android.content.Context;

/**
 * Keeps small values in the app's "data" preferences.
 */
public class DataUtils {
    public static String getdata(String key, Context context) {
        return context.getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setdata(String key, String value, Context context) {
        // commit writes to disk before returning, so a read that follows sees the value.
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
