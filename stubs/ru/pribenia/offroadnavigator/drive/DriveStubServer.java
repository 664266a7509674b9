// A stand-in for the Google Drive REST server (v3), for the real Drive client: it serves on 127.0.0.1 the
// requests DriveServiceHelper makes (files.list, files.create, files.update with a resumable media upload,
// files.delete) and keeps the files in memory.
package ru.pribenia.offroadnavigator.drive;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStubServer {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    /** One term of a files.list query: field, operator, value ('quoted' or a bare word). */
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|contains)\\s*(?:'([^']*)'|(\\w+))\\s*");

    private final HttpServer server;
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> contents = new HashMap<>();
    private int lastId;

    public DriveStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL to give Drive.Builder.setRootUrl. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The stored files, in the order they were created. */
    public synchronized List<File> files() {
        return new ArrayList<>(files.values());
    }

    /** The uploaded content of a file ("" until its upload arrives), or null when there is no such file. */
    public synchronized String content(String id) {
        return contents.containsKey(id) ? new String(contents.get(id).toByteArray(), StandardCharsets.UTF_8) : null;
    }

    /**
     * This stub ignores the Authorization header and the fields parameter, unlike Drive, which
     * checks the token and trims each reply to the requested fields.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readBody(exchange);
        String id = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (method.equals("GET") && path.equals("/drive/v3/files")) {
                // Every match comes back in one page with no nextPageToken, and pageSize is
                // ignored, unlike Drive, which pages its results.
                FileList list = new FileList().setFiles(new ArrayList<File>());
                // Every file here is in the "drive" space the app asks for.
                for (File file : files.values()) {
                    if (matches(file, query.get("q"))) list.getFiles().add(file);
                }
                reply(exchange, 200, JSON.toString(list));
            } else if (method.equals("POST") && path.equals("/drive/v3/files")) {
                File metadata = parseFile(body);
                // Ids are "file1", "file2" and so on, and only the name, MIME type, parents and
                // description are kept. Drive gives opaque ids and also sets fields such as the
                // creation time.
                File file = new File().setId("file" + (++lastId)).setName(metadata.getName())
                        .setMimeType(metadata.getMimeType()).setParents(metadata.getParents())
                        .setDescription(metadata.getDescription());
                files.put(file.getId(), file);
                contents.put(file.getId(), new ByteArrayOutputStream());
                reply(exchange, 200, JSON.toString(file));
            } else if (method.equals("PATCH") && path.startsWith("/upload/drive/v3/files/")
                    && "resumable".equals(query.get("uploadType")) && files.containsKey(id)) {
                // Starts the upload session: the metadata is applied, the content follows by PUT.
                File metadata = parseFile(body);
                File file = files.get(id);
                // Only the name and MIME type are updated from the PATCH metadata, unlike Drive,
                // which applies every writable field sent.
                if (metadata.getName() != null) file.setName(metadata.getName());
                if (metadata.getMimeType() != null) file.setMimeType(metadata.getMimeType());
                contents.put(id, new ByteArrayOutputStream());
                // The upload_id is the file id itself, where Drive hands out an opaque session id.
                exchange.getResponseHeaders().add("Location", rootUrl() + path.substring(1)
                        + "?uploadType=resumable&upload_id=" + id);
                reply(exchange, 200, "");
            } else if (method.equals("PUT") && path.startsWith("/upload/drive/v3/files/")
                    && query.containsKey("upload_id") && files.containsKey(id)) {
                // Content-Range "bytes first-last/total": chunks are appended until the total is reached.
                contents.get(id).write(body);
                Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
                        .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
                if (range.matches() && Long.parseLong(range.group(2)) + 1 < Long.parseLong(range.group(3))) {
                    exchange.getResponseHeaders().add("Range", "bytes=0-" + range.group(2));
                    reply(exchange, 308, "");
                } else {
                    reply(exchange, 200, JSON.toString(files.get(id)));
                }
            } else if (method.equals("DELETE") && path.startsWith("/drive/v3/files/") && files.containsKey(id)) {
                files.remove(id);
                contents.remove(id);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                error(exchange, 404, "Not found: " + method + " " + path);
            }
        } catch (IllegalArgumentException e) {
            error(exchange, 400, e.getMessage());
        }
    }

    /** Evaluates a files.list query: terms joined by "and" on mimeType, trashed and fullText. */
    private boolean matches(File file, String q) {
        // Only "and" joins and the three fields are understood, and anything else is a 400, unlike
        // Drive, which also accepts "or", "not", other fields and more operators.
        for (String term : q.split("(?i)\\sand\\s")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) throw new IllegalArgumentException("Invalid query term: " + term);
            String value = m.group(3) != null ? m.group(3) : m.group(4);
            String field = m.group(1);
            String actual;
            if (field.equals("mimeType")) actual = file.getMimeType();
            else if (field.equals("trashed")) actual = String.valueOf(Boolean.TRUE.equals(file.getTrashed()));
            else if (field.equals("fullText")) actual = file.getName() + "\n" + file.getDescription() + "\n" + content(file.getId());
            else throw new IllegalArgumentException("Invalid field: " + field);
            boolean match;
            if (m.group(2).equals("contains")) match = String.valueOf(actual).toLowerCase().contains(value.toLowerCase());
            else match = value.equals(actual);
            if (!match) return false;
        }
        return true;
    }

    private static File parseFile(byte[] body) throws IOException {
        return body.length == 0 ? new File() : JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** The request body, unzipped when the client sent it gzip-encoded (as it does for JSON metadata). */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        reply(exchange, code, "{\"error\":{\"code\":" + code + ",\"message\":" + JSON.toString(message) + "}}");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
