/*
 * Stand-in for the app's back end (gpsfly0): JSON text written by hand for the stand-in server,
 * which runs on the plain JDK without a JSON library. The app reads it with org.json.
 */
package standin.server;

/**
 * One JSON object, written field by field in the order added.
 */
public class Json {
    private final StringBuilder sb = new StringBuilder("{");

    public Json put(String name, String value) {
        return raw(name, value == null ? "null" : quote(value));
    }

    public Json put(String name, long value) {
        return raw(name, Long.toString(value));
    }

    /** Adds a value that is already JSON text (an object or an array). */
    public Json raw(String name, String json) {
        if (sb.length() > 1) sb.append(',');
        sb.append(quote(name)).append(':').append(json);
        return this;
    }

    @Override
    public String toString() {
        return sb + "}";
    }

    /** The elements, already JSON text, as one array. */
    public static String array(Iterable<String> elements) {
        StringBuilder a = new StringBuilder("[");
        for (String e : elements) {
            if (a.length() > 1) a.append(',');
            a.append(e);
        }
        return a.append(']').toString();
    }

    public static String quote(String s) {
        StringBuilder q = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': q.append("\\\""); break;
                case '\\': q.append("\\\\"); break;
                case '\n': q.append("\\n"); break;
                case '\r': q.append("\\r"); break;
                case '\t': q.append("\\t"); break;
                case '\b': q.append("\\b"); break;
                case '\f': q.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        q.append(String.format("\\u%04x", (int) c));
                    } else {
                        q.append(c);
                    }
            }
        }
        return q.append('"').toString();
    }
}
