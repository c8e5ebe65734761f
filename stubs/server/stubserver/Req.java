// Stand-in replacement of the app's server: one parsed request (query, form, multipart, JSON body).
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Req {
    final String path, auth;
    final Map<String, List<String>> p = new HashMap<>(), files = new HashMap<>();
    JsonObject json = new JsonObject();
    int http = 200;

    /** Reads the exchange; each non-empty file part is handed to save(fileName, bytes), which returns its served path. */
    Req(HttpExchange ex, BiFunction<String, byte[], String> save) throws Exception {
        path = ex.getRequestURI().getPath();
        String a = ex.getRequestHeaders().getFirst("Authorization");
        auth = a == null ? "" : a.replaceFirst("(?i)^Bearer\\s*", "");
        form(ex.getRequestURI().getRawQuery());
        byte[] b = read(ex.getRequestBody());
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String s = new String(b, StandardCharsets.UTF_8);
        if (ct.contains("json") && b.length > 0) json = new JsonParser().parse(s).getAsJsonObject();
        else if (ct.contains("urlencoded")) form(s);
        else if (ct.contains("multipart")) multipart(b, ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), save);
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /** Keys lose any [..] suffix, so key[0]=a&key[1]=b and key[]=.. both become one list. */
    void add(Map<String, List<String>> m, String k, String v) {
        m.computeIfAbsent(k.replaceFirst("\\[[^]]*]$", ""), x -> new ArrayList<>()).add(v);
    }

    void form(String q) throws Exception {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) add(p, URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    void multipart(byte[] raw, String boundary, BiFunction<String, byte[], String> save) {
        byte[] b = new byte[raw.length + 2], sep = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        b[0] = '\r'; b[1] = '\n';
        System.arraycopy(raw, 0, b, 2, raw.length);
        for (int i = find(b, sep, 0), s, he, next; i >= 0 && (s = i + sep.length) + 1 < b.length && b[s] != '-'; i = next) {
            he = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
            next = find(b, sep, he + 4);
            if (he < 0 || next < 0) break;
            String head = new String(b, s, he - s, StandardCharsets.UTF_8), name = attr(head, "name"), file = attr(head, "filename");
            byte[] body = Arrays.copyOfRange(b, he + 4, next);
            if (file == null) add(p, name, new String(body, StandardCharsets.UTF_8));
            else if (body.length > 0) add(files, name, save.apply(file, body));
        }
    }

    static String attr(String head, String k) {
        Matcher m = Pattern.compile("\\b" + k + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int find(byte[] b, byte[] n, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (b[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    String s(String k) {
        List<String> l = p.get(k);
        return l == null || l.isEmpty() ? (json.has(k) && json.get(k).isJsonPrimitive() ? json.get(k).getAsString() : "") : l.get(0);
    }

    boolean has(String k) { return p.containsKey(k); }

    int i(String k) {
        try { return Integer.parseInt(s(k).trim()); } catch (Exception e) { return 0; }
    }

    List<String> list(String k) { return p.getOrDefault(k, new ArrayList<>()); }

    String file(String k) {
        List<String> l = files.get(k);
        return l == null ? null : l.get(0);
    }
}
