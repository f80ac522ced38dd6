// Stand-in for the media hosts and CDNs the app downloads from: one small HTTP server on 127.0.0.1 with an ephemeral
// port that serves a folder with Range, If-Range, ETag, Last-Modified and a content type by extension. Every request
// is logged (method, path, Range and If-Range), so a caller can see how the app asked.
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaHost implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    public final File root;
    public final HttpServer server;
    /** One line a request: "GET /path range=… if-range=…". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Paths answered with a fixed status instead of the file. */
    public final Map<String, Integer> statusFor = new ConcurrentHashMap<>();
    /** When set, Range headers are ignored and the whole file is sent with 200. */
    public volatile boolean ignoreRanges;

    public MediaHost(File root) throws IOException {
        this.root = root;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URI.create(exchange.getRequestURI().toString()).getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            requests.add(exchange.getRequestMethod() + " " + path + " range=" + range + " if-range=" + ifRange);
            Integer status = statusFor.get(path);
            if (status != null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            serveFile(exchange, file, range, ifRange);
        } finally {
            exchange.close();
        }
    }

    protected void serveFile(HttpExchange exchange, File file, String range, String ifRange) throws IOException {
        long length = file.length();
        String etag = "\"" + Long.toHexString(length) + "-" + Long.toHexString(file.lastModified()) + "\"";
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lastModified = http.format(new Date(file.lastModified()));
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        Matcher matcher = range == null || ignoreRanges ? null : RANGE.matcher(range.trim());
        boolean validatorMatches = ifRange == null || ifRange.equals(etag) || ifRange.equals(lastModified);
        // Only a single "bytes=first-last" range is read. A request for several ranges fails the
        // pattern and gets the whole file with 200, not the 206 multipart/byteranges reply that
        // HTTP defines for several ranges.
        if (matcher != null && matcher.matches() && validatorMatches) {
            if (matcher.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(matcher.group(2)));
            } else {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            partial = true;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (count == 0 ? -1 : count));
        if (head || count == 0) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16384];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) break;
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) return "video/mp4";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".ts")) return "video/mp2t";
        if (lower.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }
}
