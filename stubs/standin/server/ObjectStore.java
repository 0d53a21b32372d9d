/*
 * Stand-in for the object store (Aliyun OSS) that AliOss reaches through the OSS Android SDK:
 * put, get, head, delete and copy (x-oss-copy-source) of objects, kept in memory, answering the
 * headers and XML the SDK reads. The bucket is the first label of the Host header (the SDK names
 * "<bucket>.<oss host>"); the key is the path after its slashes ("//<key>" from an IP endpoint).
 * Signatures are not checked.
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStore implements HttpHandler {
    static final class StoredObject {
        final byte[] data;
        final String contentType;
        final String etag;
        final Date lastModified;

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType != null ? contentType : "application/octet-stream";
            this.etag = md5(data);
            this.lastModified = new Date();
        }
    }

    /** "bucket/key" to the object. */
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String bucket = bucketOf(exchange.getRequestHeaders().getFirst("Host"));
            String key = keyOf(exchange.getRequestURI());
            String method = exchange.getRequestMethod();
            if (key.isEmpty()) {
                error(exchange, 400, "InvalidObjectName", "No object key.");
            } else if (method.equals("PUT")) {
                put(exchange, bucket, key);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                StoredObject object = objects.get(bucket + "/" + key);
                if (object == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                Headers headers = exchange.getResponseHeaders();
                headers.set("Content-Type", object.contentType);
                headers.set("Last-Modified", rfc822(object.lastModified));
                setExact(headers, "ETag", object.etag);
                requestId(exchange);
                if (method.equals("HEAD")) {
                    headers.set("Content-Length", String.valueOf(object.data.length));
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                } else {
                    send(exchange, 200, object.data);
                }
            } else if (method.equals("DELETE")) {
                objects.remove(bucket + "/" + key);
                requestId(exchange);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(exchange, 500, "InternalError", String.valueOf(e));
        }
    }

    private void put(HttpExchange exchange, String bucket, String key) throws IOException {
        String copySource = exchange.getRequestHeaders().getFirst("x-oss-copy-source");
        StoredObject object;
        if (copySource == null) {
            object = new StoredObject(StandInServer.readAll(exchange.getRequestBody()),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
        } else {
            // "/<bucket>/<url-encoded key>"
            String source = copySource.startsWith("/") ? copySource.substring(1) : copySource;
            int slash = source.indexOf('/');
            StoredObject from = slash < 0 ? null
                    : objects.get(source.substring(0, slash) + "/" + decode(source.substring(slash + 1)));
            if (from == null) {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            object = new StoredObject(from.data, from.contentType);
        }
        objects.put(bucket + "/" + key, object);
        requestId(exchange);
        if (copySource == null) {
            setExact(exchange.getResponseHeaders(), "ETag", object.etag);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso8601.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            send(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CopyObjectResult><LastModified>"
                    + iso8601.format(object.lastModified) + "</LastModified><ETag>" + object.etag
                    + "</ETag></CopyObjectResult>").getBytes(StandardCharsets.UTF_8));
        }
    }

    static String bucketOf(String host) {
        if (host == null) return "";
        int dot = host.indexOf('.');
        return dot < 0 ? host : host.substring(0, dot);
    }

    /** The key from "//key" (read as an authority), "http://host//key" (through a proxy) or "/key". */
    static String keyOf(URI uri) {
        String path = uri.isAbsolute() ? uri.getRawPath() : uri.toString();
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') start++;
        return decode(path.substring(start));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int code, String errorCode, String message) throws IOException {
        String id = requestId(exchange);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        send(exchange, code, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + errorCode + "</Code><Message>"
                + message + "</Message><RequestId>" + id + "</RequestId><HostId>"
                + exchange.getRequestHeaders().getFirst("Host") + "</HostId></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static String requestId(HttpExchange exchange) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.ROOT);
        exchange.getResponseHeaders().set("x-oss-request-id", id);
        return id;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String rfc822(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** The quoted upper-case MD5 of the data, as OSS gives it for a simple upload. */
    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
            return sb.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a header with its name's case kept. Headers writes every name as "Etag", but the SDK
     * looks for "ETag" case-sensitively; its map is reached through sun.misc.Unsafe (the module is not
     * open to reflection). Falls back to the ordinary header if that fails.
     */
    @SuppressWarnings("unchecked")
    static void setExact(Headers headers, String name, String value) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Class<?> unsafeClass = unsafe.getClass();
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, Headers.class.getDeclaredField("map"));
            Map<String, List<String>> map = (Map<String, List<String>>) unsafeClass
                    .getMethod("getObject", Object.class, long.class).invoke(unsafe, headers, offset);
            headers.remove(name);
            map.put(name, new ArrayList<>(Collections.singletonList(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.set(name, value);
        }
    }
}
