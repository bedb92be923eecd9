package manualserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the manual server the app downloads its owner's manuals from, which can't be had.
 * It answers the app's requests (update check, bundle download, files, configurations for the
 * vehicle app's cars, bookmark and note sync, the install wizard page) from the catalogue of
 * manuals in stubs/server/catalogue.
 */
public class Main {
    private final Catalogue mCatalogue;
    /** The synced bookmarks and notes per list and token, by topic id. */
    private final Map<String, Map<String, JsonObject>> mSynced = new ConcurrentHashMap<>();

    private Main(Catalogue catalogue) {
        mCatalogue = catalogue;
    }

    /**
     * Arguments: [port, default 18765] [catalogue folder, default stubs/server/catalogue].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        start(port, new File(args.length > 1 ? args[1] : "stubs/server/catalogue"));
        System.out.println("Manual server on http://127.0.0.1:" + port + "/wizard.html");
    }

    /**
     * Serves on 127.0.0.1:port until stop(0) is called on the returned server.
     */
    public static HttpServer start(int port, File catalogue) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Main main = new Main(new Catalogue(catalogue));
        server.createContext("/", main::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String fileId = query(exchange, "fileId");
            if (path.equals("/wizard.html")) {
                send(exchange, 200, "text/html; charset=utf-8", wizardPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/checkforupdate")) {
                send(exchange, checkForUpdate(exchange.getRequestHeaders().getFirst("token"), body(exchange)));
            } else if (path.equals("/api/DownloadUpdate")) {
                Catalogue.Manual manual = fileId == null ? null : mCatalogue.findByFileId(fileId);
                if (manual == null) {
                    send(exchange, 404, "application/json", reply(404, "Unknown file id").toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/zip", mCatalogue.zip(manual));
                }
            } else if (path.equals("/api/DownloadSucceeded")) {
                send(exchange, fileId != null && mCatalogue.findByFileId(fileId) != null
                        ? reply(200, "OK") : reply(404, "Unknown file id"));
            } else if (path.equals("/api/configurations")) {
                send(exchange, configurations(body(exchange)));
            } else if (path.equals("/api/syncBookmarks") || path.equals("/api/syncNotes")) {
                send(exchange, sync(path.endsWith("Notes") ? "notes" : "bookmarks",
                        exchange.getRequestHeaders().getFirst("token"), body(exchange)));
            } else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && file(path).isFile()) {
                send(exchange, 200, URLConnection.guessContentTypeFromName(path), Files.readAllBytes(file(path).toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private File file(String path) {
        return new File(new File(mCatalogue.getDir(), "files"), path.substring("/files/".length()));
    }

    private JsonObject checkForUpdate(String token, String body) throws IOException {
        JsonObject settings;
        Instant since;
        try {
            settings = JsonParser.parseString(token).getAsJsonObject().getAsJsonObject("ProductModelSettings");
            String sinceDate = JsonParser.parseString(body).getAsJsonObject().get("sinceDate").getAsString();
            since = sinceDate.isEmpty() ? null : Instant.parse(sinceDate);
        } catch (RuntimeException e) {
            return reply(400, "Invalid token or request");
        }
        Catalogue.Manual manual = settings == null ? null : mCatalogue.find(settings);
        if (manual == null) {
            return reply(404, "No manual is available for this configuration");
        }
        JsonObject response = new JsonObject();
        response.addProperty("fileId", manual.fileId());
        response.addProperty("updateAvailable", since == null || manual.date().isAfter(since));
        try {
            response.addProperty("size", mCatalogue.zip(manual).length);
        } catch (Exception e) {
            throw new IOException(e);
        }
        response.add("productInformation", manual.productInformation());
        JsonObject reply = reply(200, "OK");
        reply.add("response", response);
        return reply;
    }

    /**
     * Maps each vehicle to the manual of its model, year, type code and market, in the request's
     * locale where there is one, else the first; the configuration gets the vehicle's vin.
     */
    private JsonObject configurations(String body) throws IOException {
        JsonArray configurations = new JsonArray();
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String locale = string(request, "locale");
            for (JsonElement element : request.getAsJsonArray("external_configurations")) {
                JsonObject vehicle = element.getAsJsonObject();
                Catalogue.Manual chosen = null;
                for (Catalogue.Manual manual : mCatalogue.manuals()) {
                    if (manual.get("model").equals(string(vehicle, "model")) && manual.get("year").equals(string(vehicle, "year"))
                            && manual.get("modelcode").equals(string(vehicle, "typeCode"))
                            && manual.get("market").equals(string(vehicle, "market"))
                            && (chosen == null || manual.get("culture").equals(locale))) {
                        chosen = manual;
                    }
                }
                if (chosen != null) {
                    JsonObject configuration = chosen.configuration().deepCopy();
                    configuration.addProperty("vin", string(vehicle, "vin"));
                    configurations.add(configuration);
                }
            }
        } catch (RuntimeException e) {
            return reply(400, "Invalid request");
        }
        JsonObject response = new JsonObject();
        response.add("configurations", configurations);
        JsonObject reply = reply(200, "OK");
        reply.add("response", response);
        return reply;
    }

    /**
     * Merges the sent items into the token's list, per topicId the newest modifiedTime winning,
     * and answers the whole list, deleted items included.
     */
    private JsonObject sync(String list, String token, String body) {
        if (token == null || token.isEmpty()) {
            return reply(401, "Token missing");
        }
        Map<String, JsonObject> items = mSynced.computeIfAbsent(list + "\n" + token, key -> new LinkedHashMap<>());
        JsonArray all = new JsonArray();
        synchronized (items) {
            try {
                for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                    JsonObject item = element.getAsJsonObject();
                    JsonObject old = items.get(item.get("topicId").getAsString());
                    if (old == null || item.get("modifiedTime").getAsLong() >= old.get("modifiedTime").getAsLong()) {
                        items.put(item.get("topicId").getAsString(), item);
                    }
                }
            } catch (RuntimeException e) {
                return reply(400, "Invalid request");
            }
            items.values().forEach(all::add);
        }
        JsonObject response = new JsonObject();
        response.add(list, all);
        JsonObject reply = reply(200, "OK");
        reply.add("response", response);
        return reply;
    }

    /**
     * Every manual as a native://install link; the script keeps those that fit the action and
     * config WizardActivity puts after '#' (changeLanguage: the same model in other languages,
     * changeConfiguration: the other manuals, add: those not given).
     */
    private String wizardPage() throws IOException {
        StringBuilder items = new StringBuilder();
        for (Catalogue.Manual manual : mCatalogue.manuals()) {
            String link = "native://install?configuration=" + encode("[" + manual.configuration() + "]")
                    + "&title=" + encode(manual.title())
                    + "&message=" + encode("Download the owner's manual for " + manual.title() + "?");
            items.append("<li data-config=\"").append(escape(manual.configuration().toString())).append("\"><a href=\"")
                    .append(escape(link)).append("\">").append(escape(manual.title())).append("</a></li>\n");
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n"
                + "<title>Owner's manuals</title></head><body>\n<h1>Choose your owner's manual</h1>\n<ul>\n" + items
                + "</ul>\n<p id=\"none\" hidden>No other manuals are available.</p>\n"
                + "<p><a href=\"native://alert?message=" + encode("Pick the manual of your car to download it.")
                + "\">Help</a> <a href=\"native://cancel\">Cancel</a></p>\n<script>\n"
                + "var hash = location.hash, query = new URLSearchParams(hash.substring(hash.indexOf('?') + 1));\n"
                + "var action = query.get('action'), given = [];\n"
                + "try { given = [].concat(JSON.parse(query.get('config'))); } catch (e) {}\n"
                + "function same(a, b, keys) { return keys.every(function (k) { return String(a[k]) === String(b[k]); }); }\n"
                + "var shown = 0;\n"
                + "document.querySelectorAll('li').forEach(function (li) {\n"
                + "  var c = JSON.parse(li.dataset.config), keys = Object.keys(c), current = given[0] || {};\n"
                + "  var show = action === 'changeLanguage' ? same(c, current, ['model', 'year', 'modelcode']) && c.culture !== current.culture\n"
                + "    : action === 'changeConfiguration' ? !same(c, current, keys)\n"
                + "    : action === 'add' ? !given.some(function (g) { return same(c, g, keys); }) : true;\n"
                + "  li.hidden = !show;\n"
                + "  if (show) shown++;\n"
                + "});\n"
                + "document.getElementById('none').hidden = shown > 0;\n"
                + "</script></body></html>\n";
    }

    private static JsonObject reply(int status, String msg) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", status);
        meta.addProperty("msg", msg);
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        return reply;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
