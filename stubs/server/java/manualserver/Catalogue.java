package manualserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in for the manual server: the catalogue of manuals, one folder each holding
 * manual.json (configuration, title, shortname, date, version, onboardingcards, sql), html/, an
 * optional gui/ and an optional delete.json. The bundle zip of a manual is built from its folder.
 */
class Catalogue {
    private final File mDir;
    private final Map<String, byte[]> mZips = new HashMap<>();

    Catalogue(File dir) {
        mDir = dir;
    }

    File getDir() {
        return mDir;
    }

    /**
     * Read anew on every call, so a test may change the catalogue while the server runs.
     */
    List<Manual> manuals() throws IOException {
        List<Manual> manuals = new ArrayList<>();
        File[] folders = mDir.listFiles(File::isDirectory);
        if (folders == null) {
            return manuals;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            File descriptor = new File(folder, "manual.json");
            if (descriptor.isFile()) {
                manuals.add(new Manual(folder, JsonParser.parseString(
                        Files.readString(descriptor.toPath())).getAsJsonObject()));
            }
        }
        return manuals;
    }

    /**
     * The manual whose configuration values all equal those of the given product model settings;
     * other keys there (such as vin) are ignored.
     */
    Manual find(JsonObject productModelSettings) throws IOException {
        for (Manual manual : manuals()) {
            if (manual.fits(productModelSettings)) {
                return manual;
            }
        }
        return null;
    }

    Manual findByFileId(String fileId) throws IOException {
        for (Manual manual : manuals()) {
            if (manual.fileId().equals(fileId)) {
                return manual;
            }
        }
        return null;
    }

    /**
     * db/content.sqlite (the manual's SQL files run in order, PRAGMA user_version 7), html/,
     * gui/ and delete.json, built once per file id.
     */
    synchronized byte[] zip(Manual manual) throws Exception {
        byte[] zip = mZips.get(manual.fileId());
        if (zip != null) {
            return zip;
        }
        Path db = Files.createTempFile("content", ".sqlite");
        try {
            // The driver is used directly: DriverManager refuses it under a test class loader.
            try (Connection connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db, new Properties());
                 Statement statement = connection.createStatement()) {
                for (JsonElement sql : manual.mJson.getAsJsonArray("sql")) {
                    statement.executeUpdate(Files.readString(new File(mDir, sql.getAsString()).toPath()));
                }
                statement.executeUpdate("PRAGMA user_version = 7");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                put(out, "db/content.sqlite", db);
                for (String sub : new String[]{"html", "gui", "delete.json"}) {
                    Path root = manual.mFolder.toPath();
                    if (!Files.exists(root.resolve(sub))) {
                        continue;
                    }
                    try (Stream<Path> paths = Files.walk(root.resolve(sub))) {
                        for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                            put(out, root.relativize(path).toString().replace(File.separatorChar, '/'), path);
                        }
                    }
                }
            }
            zip = bytes.toByteArray();
        } finally {
            Files.delete(db);
        }
        mZips.put(manual.fileId(), zip);
        return zip;
    }

    private static void put(ZipOutputStream out, String name, Path file) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(Files.readAllBytes(file));
        out.closeEntry();
    }

    static class Manual {
        final File mFolder;
        final JsonObject mJson;

        Manual(File folder, JsonObject json) {
            mFolder = folder;
            mJson = json;
        }

        JsonObject configuration() {
            return mJson.getAsJsonObject("configuration");
        }

        String get(String key) {
            return configuration().get(key).getAsString();
        }

        /**
         * The key (the part before the last '.') names the bundle folder on the device, so it
         * carries the version: a new version installs beside the old one.
         */
        String fileId() {
            return mFolder.getName() + "_" + mJson.get("version").getAsString() + ".zip";
        }

        Instant date() {
            return Instant.parse(mJson.get("date").getAsString());
        }

        String title() {
            Locale culture = Locale.forLanguageTag(get("culture"));
            return mJson.get("title").getAsString() + " " + get("year") + " (" + culture.getDisplayName(culture) + ")";
        }

        boolean fits(JsonObject settings) {
            for (Map.Entry<String, JsonElement> entry : configuration().entrySet()) {
                JsonElement value = settings.get(entry.getKey());
                if (value == null || !value.isJsonPrimitive()
                        || !value.getAsString().equals(entry.getValue().getAsString())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The keys BundlesAdapter and FirstInstallActivity read under "meta".
         */
        JsonObject productInformation() {
            Locale culture = Locale.forLanguageTag(get("culture"));
            JsonObject cultureJson = new JsonObject();
            cultureJson.addProperty("key", get("culture"));
            cultureJson.addProperty("title", culture.getDisplayName(culture));
            JsonObject model = new JsonObject();
            model.addProperty("key", get("model"));
            model.addProperty("shortname", mJson.get("shortname").getAsString());
            model.addProperty("title", mJson.get("title").getAsString());
            JsonObject modelYear = new JsonObject();
            modelYear.addProperty("title", get("year"));
            modelYear.add("year", configuration().get("year"));
            JsonObject meta = new JsonObject();
            meta.add("culture", cultureJson);
            meta.add("model", model);
            meta.add("modelyear", modelYear);
            meta.add("onboardingcards", mJson.get("onboardingcards"));
            JsonObject productInformation = new JsonObject();
            productInformation.add("meta", meta);
            return productInformation;
        }
    }
}
