package quadetia.dubanzhushou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Starts a fresh stand-in server for each test and points the app's address setting at it. Under
 * Robolectric the app's HttpURLConnection is the JDK's, which sends non-ASCII and other unsafe characters
 * raw; Android's client percent-encodes them, so http URLs are encoded here the same way.
 */
public class StandInRule extends ExternalResource {
    StandInServer server;

    @Override
    protected void before() throws IOException {
        encodeUrlsAsAndroid();
        server = StandInServer.start(0);
        System.setProperty("duban.server", "http://127.0.0.1:" + server.getPort());
    }

    @Override
    protected void after() {
        server.stop(); // duban.server stays on this loopback port, so threads left over call nothing outside
    }

    /** From now on the action answers 500 with no body; returns how often it was asked. */
    AtomicInteger failWithoutBody(String action) {
        AtomicInteger asked = new AtomicInteger();
        server.addContext("/gpsfly0/" + action + ".action", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        return asked;
    }

    /**
     * Taps the refresh button while demo's task list is held back: it is answered as it is now, but only
     * once the tap has returned (the server waits at most 3 s), so a tap that fetches it itself fails.
     */
    void tapWithTheTaskListHeld(View refresh) throws IOException {
        CountDownLatch let = new CountDownLatch(1);
        byte[] now;
        try (InputStream in = new URL(MyApplication.serverUrl("https://server.example/gpsfly0/gettaskuser1.action?user1name=demo")).openStream()) {
            now = in.readAllBytes();
        }
        AtomicBoolean wasLet = new AtomicBoolean();
        server.addContext("/gpsfly0/gettaskuser1.action", exchange -> {
            try {
                wasLet.set(let.await(3, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            StandInServer.send(exchange, 200, "application/json;charset=utf-8", now);
        });
        refresh.performClick();
        let.countDown();
        waitUntil(wasLet::get);
    }

    /** Runs the main looper until the condition holds (the app works on background threads). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static synchronized void encodeUrlsAsAndroid() {
        if (System.getProperty("duban.urlsEncoded") != null) return;
        System.setProperty("duban.urlsEncoded", "true");
        final URLStreamHandler jdk;
        try {
            jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL(null, encode(u.toString()), jdk).openConnection();
            }
        });
    }

    private static String encode(String url) {
        StringBuilder out = new StringBuilder();
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            boolean escape = b > 0x7e || b <= 0x20 || "\"<>^`{|}".indexOf(b) >= 0
                    || (b == '%' && !(i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])));
            if (escape) out.append(String.format("%%%02X", b));
            else out.append((char) b);
        }
        return out.toString();
    }

    private static boolean isHex(byte b) {
        return Character.digit(b, 16) >= 0;
    }
}
