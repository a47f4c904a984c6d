// Stand-in for the app's remote hosts (every made-up *.example host): one HTTPS listener that routes by path to Api and serves media.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Runs one HTTPS listener per JVM that turns each request into a flat parameter map, whose get
 * gives an empty string for a missing key. The query string is read first, then the urlencoded or
 * multipart body, so a body field overwrites a query field of the same name. Under the ServerState
 * lock it delivers due scheduled messages and asks Api for a JSON reply. When there is no reply, a
 * GET is answered from Api.resource as content type and bytes, and any other request gets a 404. A
 * multipart request whose reply has success "0" gets status 400, and any exception becomes a 500
 * carrying the exception text.
 */
public final class StubServer {
    private static StubServer running;
    private final ServerState state;
    private final Api api;

    /**
     * Starts the server once per JVM on stubs.ip (default 127.0.0.1) port 443, with the PKCS12 keystore
     * stubs.keystore (password "changeit"); data comes from stubs.dir (default "stubs"): seed.json and media/.
     */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stubs server: " + e, e);
            }
        }
        return running;
    }

    /** The state of the running server (started if needed). */
    public static ServerState state() {
        return start().state;
    }

    private StubServer() throws Exception {
        state = new ServerState(Path.of(System.getProperty("stubs.dir", "stubs")));
        api = new Api(state);
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stubs.keystore")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt")
                : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.ip", "127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubs-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>() {
                @Override
                public String get(Object k) {
                    return getOrDefault(k, "");
                }
            };
            form(ex.getRequestURI().getRawQuery(), null, p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Object[] file = null;
            boolean multipart = ct.startsWith("multipart/form-data");
            if (multipart) file = multipart(body, param(ct, "boundary"), p);
            else if (body.length > 0) form(new String(body, StandardCharsets.ISO_8859_1), charset(ct), p);
            JSONObject reply;
            synchronized (state) {
                state.deliverDue();
                reply = api.handle(path, p, file);
            }
            if (reply != null) {
                int status = multipart && "0".equals(reply.optString("success")) ? 400 : 200;
                send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object[] res;
            synchronized (state) {
                res = ex.getRequestMethod().equals("GET") ? api.resource(path) : null;
            }
            if (res == null) send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, (String) res[0], (byte[]) res[1]);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Adds the pairs of a query string or urlencoded body. Without a declared charset: UTF-8, unless the bytes are
     * not UTF-8 (then ISO-8859-1, HttpClient's default).
     */
    private static void form(String raw, Charset cs, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            if (!k.isEmpty()) p.put(decode(k, cs), decode(v, cs));
        }
    }

    private static String decode(String s, Charset cs) {
        String d = URLDecoder.decode(s, cs == null ? StandardCharsets.UTF_8 : cs);
        return cs == null && d.indexOf('\uFFFD') >= 0 ? URLDecoder.decode(s, StandardCharsets.ISO_8859_1) : d;
    }

    private static String param(String contentType, String name) {
        Matcher m = Pattern.compile(";\\s*" + name + "=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1).trim() : null;
    }

    private static Charset charset(String contentType) {
        String cs = param(contentType, "charset");
        return cs != null && Charset.isSupported(cs) ? Charset.forName(cs) : null;
    }

    /** Reads a multipart/form-data body: text parts into p; returns the file part {name, data} or null. */
    private static Object[] multipart(byte[] body, String boundary, Map<String, String> p) {
        Object[] file = null;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start), headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = param(head, "name"), fileName = param(head, "filename");
            if (fileName != null) file = new Object[] {fileName, data};
            else if (name != null) p.put(name, new String(data, Objects.requireNonNullElse(charset(head), StandardCharsets.UTF_8)));
            pos = next;
        }
        return file;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
