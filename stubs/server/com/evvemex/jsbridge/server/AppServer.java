// Stand-in for the app's own server (R.string.app_host), which can't be had: a small working
// replacement on this machine's loopback, for the tests. It serves the config (system/union),
// files for download (files/<name>) and takes the two product uploads, keeping them on disk.
package com.evvemex.jsbridge.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Files under dir/files/ are served at /files/name, uploads are kept under dir/uploads/ and served
 * at /uploads/name, the config set last is kept in dir/config.json.
 */
public class AppServer {

    public static final String HOST = "http://127.0.0.1:8765/";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String OCTETS = "application/octet-stream";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final File mDir;
    private final AtomicInteger mArrivals = new AtomicInteger();

    private AppServer(File dir) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        mServer.createContext("/system/union", ex -> serve(ex, dir, "config.json", JSON));
        mServer.createContext("/files/", ex -> serve(ex, new File(dir, "files"), name(ex, "/files/"), OCTETS));
        mServer.createContext("/uploads/", ex -> serve(ex, new File(dir, "uploads"), name(ex, "/uploads/"), OCTETS));
        mServer.createContext("/business/product/upload_product_image", ex -> upload(ex, true));
        mServer.createContext("/business/product/singleUpload", ex -> upload(ex, false));
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public static AppServer start(File dir) throws IOException {
        return new AppServer(dir);
    }

    public void setConfig(String json) throws IOException {
        mDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(mDir, "config.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private static String name(HttpExchange ex, String prefix) throws IOException {
        return URLDecoder.decode(ex.getRequestURI().getRawPath().substring(prefix.length()), "UTF-8");
    }

    private static void serve(HttpExchange ex, File folder, String name, String type) throws IOException {
        readAll(ex.getRequestBody());
        File file = new File(folder, name);
        // Only files right in the folder: "a/b" or "../x" are not served.
        if (!file.isFile() || !file.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) {
            reply(ex, 404, JSON, "{\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body;
        try (InputStream in = new FileInputStream(file)) {
            body = readAll(in);
        }
        reply(ex, 200, type, body);
    }

    /**
     * Keeps the multipart request's file under uploads/, named by its order of arrival (1, 2, 3...)
     * and its own name. Without the authorization header the upload is refused with 401.
     */
    private void upload(HttpExchange ex, boolean product) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String auth = ex.getRequestHeaders().getFirst("authorization");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (!"POST".equals(ex.getRequestMethod()) || auth == null || auth.isEmpty() || !boundary.find()) {
            reply(ex, auth == null || auth.isEmpty() ? 401 : 400, JSON, "{\"message\":\"no authorization or no multipart\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The first part: "--boundary\r\n" headers "\r\n\r\n" content "\r\n--boundary".
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        int start = text.indexOf(delimiter);
        int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        int end = headersEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headersEnd);
        if (end < 0) {
            reply(ex, 400, JSON, "{\"message\":\"bad upload\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
        Matcher filename = FILENAME.matcher(headers);
        String original = filename.find() ? new File(filename.group(1)).getName() : "file";
        int order = mArrivals.incrementAndGet();
        String stored = order + "-" + original;
        File dir = new File(mDir, "uploads");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, stored))) {
            out.write(body, headersEnd + 4, end - headersEnd - 4);
        }
        String url = HOST + "uploads/" + URLEncoder.encode(stored, "UTF-8").replace("+", "%20");
        String json;
        if (product) {
            // One stored picture: every size names it.
            json = "{\"source\":\"" + url + "\",\"large\":\"" + url + "?size=large\",\"medium\":\"" + url
                    + "?size=medium\",\"thumbnail\":\"" + url + "?size=thumbnail\",\"order\":" + order + "}";
        } else {
            json = "{\"name\":\"" + stored + "\",\"url\":\"" + url + "\"}";
        }
        reply(ex, 200, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
