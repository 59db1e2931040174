// Stand-in for the app's backend, which can't be had here: reading one HTTP request (path, session, form and multipart bodies).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One request: the path without its ";name=value" suffix, the session it names, its text fields and its file parts. */
final class Request {
    /** A file part of a multipart body. */
    record Upload(String field, String filename, String contentType, byte[] data) {}

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");

    final HttpExchange exchange;
    final String method;
    final String path;
    /** The session id from the path (";COOKIE=id", as the app sends it) or else from the Cookie header; null if none. */
    final String session;
    /** Host and port the client used, for building URLs back to this server. */
    final String host;
    final Map<String, String> params = new HashMap<>();
    final List<Upload> files = new ArrayList<>();

    Request(HttpExchange ex, String cookieName) throws IOException {
        exchange = ex;
        method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        int semi = raw.indexOf(';');
        path = semi < 0 ? raw : raw.substring(0, semi);
        String fromPath = semi < 0 ? null : cookieValue(raw.substring(semi + 1), cookieName);
        String fromHeader = null;
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            if (fromHeader == null) fromHeader = cookieValue(h, cookieName);
        }
        session = fromPath != null ? fromPath : fromHeader;
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h != null && !h.isBlank() ? h.trim()
                : ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();

        parseUrlEncoded(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = BOUNDARY.matcher(type);
            if (m.find()) parseMultipart(body, m.group(1) != null ? m.group(1) : m.group(2));
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** The field's value, or "" when it was not sent. */
    String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The first non-empty file part with that field name, or null. */
    Upload file(String field) {
        for (Upload u : files) {
            if (u.field().equals(field) && u.data().length > 0) return u;
        }
        return null;
    }

    private static String cookieValue(String text, String name) {
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(name)) return pair.substring(eq + 1).trim();
        }
        return null;
    }

    private void parseUrlEncoded(String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(k, v);
        }
    }

    /** Splits a multipart/form-data body into text fields (params) and file parts (files). */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') return; // closing delimiter
            int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersStart < 0) return;
            headersStart += 2;
            int headersEnd = indexOf(body, blank, headersStart);
            if (headersEnd < 0) return;
            int dataStart = headersEnd + blank.length;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) return;
            addPart(new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8),
                    java.util.Arrays.copyOfRange(body, dataStart, dataEnd));
            pos = dataEnd + 2; // at the next "--boundary"
        }
    }

    private void addPart(String headers, byte[] data) {
        String name = null, filename = null, contentType = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                Matcher n = NAME.matcher(value);
                if (n.find()) name = n.group(1);
                Matcher f = FILENAME.matcher(value);
                if (f.find()) filename = f.group(1);
            } else if (key.equals("content-type")) {
                contentType = value;
            }
        }
        if (name == null) return;
        if (filename != null) files.add(new Upload(name, filename, contentType, data));
        else params.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
