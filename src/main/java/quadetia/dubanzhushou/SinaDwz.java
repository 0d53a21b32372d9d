package quadetia.dubanzhushou;

import org.json.JSONArray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Short links (短网址) from the short-link service.
 */
public class SinaDwz {
    /** The service's address; the server setting replaces its origin. */
    static final String SERVICE = "https://api.t.sina.com.cn/short_url/shorten.json";

    /**
     * The short address that leads to the long one. The service answers a JSON array of
     * {"url_short", "url_long", "type"}; any failure throws.
     */
    public static String getDwz(String longUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MyApplication.serverUrl(SERVICE)
                + "?url_long=" + URLEncoder.encode(longUrl, "UTF-8")).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("short link service answered " + connection.getResponseCode());
            }
            String answer = HttpUtils.readAnswer(connection.getInputStream(), "UTF-8");
            return new JSONArray(answer).getJSONObject(0).getString("url_short");
        } finally {
            connection.disconnect();
        }
    }
}
