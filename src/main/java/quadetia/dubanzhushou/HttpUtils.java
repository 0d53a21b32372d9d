/*
 * Sends a form-encoded POST and returns the response body as text. Any exception or any status
 * other than 200 gives back the string "-1".
 */
package quadetia.dubanzhushou;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form posts to the back end.
 */
public class HttpUtils {
    /**
     * Posts the parameters form-encoded in the given encoding and returns the answer, or "-1" when the
     * request fails.
     */
    public static String submitPostData(String strUrlPath, Map<String, String> params, String encode) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Pairs are joined with '&'. Only values are URL-encoded, and a null value is sent
                // as empty; for example {a=1, b="x y"} becomes "a=1&b=x+y".
                if (body.length() > 0) body.append('&');
                body.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), encode));
            }
            // The length is counted on the encoded bytes, so Content-Length matches exactly what
            // is written below.
            byte[] data = body.toString().getBytes(encode);
            HttpURLConnection connection = (HttpURLConnection) new URL(strUrlPath).openConnection();
            // Only connecting is limited to 5 seconds; reading the response has no timeout.
            connection.setConnectTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encode);
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            // A non-200 status skips reading the body and falls through to the "-1" return.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readAnswer(connection.getInputStream(), encode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }

    /** Reads a whole answer as text in the given encoding and closes it. */
    static String readAnswer(InputStream in, String encoding) throws IOException {
        // All bytes are collected before decoding, so a multi-byte character split across two
        // reads still decodes correctly.
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) answer.write(buffer, 0, len);
        in.close();
        return answer.toString(encoding);
    }
}
