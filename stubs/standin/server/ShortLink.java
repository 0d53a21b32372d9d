/*
 * Stand-in for the short-link service that SinaDwz calls (the Sina short_url API), kept in memory:
 * "/short_url/shorten.json?url_long=<url>" answers [{"url_short":..,"url_long":..,"type":0}], and
 * the short address, "http://<this server>/t/<code>", answers HTTP 302 to the long one.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ShortLink {
    public static final String SHORTEN_CONTEXT = "/short_url/";
    public static final String LINK_CONTEXT = "/t/";

    private final Map<String, String> longByCode = new ConcurrentHashMap<>();
    private final Map<String, String> codeByLong = new ConcurrentHashMap<>();
    private final AtomicLong next = new AtomicLong(1000);

    /** Serves the shortening call and the short addresses on the server. */
    public void addTo(StandInServer server) {
        server.addContext(SHORTEN_CONTEXT, this::shorten);
        server.addContext(LINK_CONTEXT, this::follow);
    }

    private void shorten(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(SHORTEN_CONTEXT + "shorten.json")) {
            answer(exchange, 404, new Json().put("error", "no such api").put("error_code", 404).toString());
            return;
        }
        String longUrl = StandInServer.params(exchange).get("url_long");
        if (longUrl == null || !(longUrl.startsWith("http://") || longUrl.startsWith("https://")) || !isUri(longUrl)) {
            answer(exchange, 400, new Json().put("error", "url_long is not a link").put("error_code", 400).toString());
            return;
        }
        String code = codeByLong.computeIfAbsent(longUrl, u -> {
            String c = Long.toString(next.getAndIncrement(), 36);
            longByCode.put(c, u);
            return c;
        });
        String shortUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + LINK_CONTEXT + code;
        answer(exchange, 200, Json.array(Collections.singletonList(
                new Json().put("url_short", shortUrl).put("url_long", longUrl).put("type", 0).toString())));
    }

    private void follow(HttpExchange exchange) throws IOException {
        String longUrl = longByCode.get(exchange.getRequestURI().getPath().substring(LINK_CONTEXT.length()));
        if (longUrl == null) {
            StandInServer.send(exchange, 404, "text/plain;charset=utf-8", "no such short link".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Location", URI.create(longUrl).toASCIIString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static boolean isUri(String s) {
        try {
            new URI(s);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        StandInServer.send(exchange, code, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
