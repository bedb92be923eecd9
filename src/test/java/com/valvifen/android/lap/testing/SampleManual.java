package com.valvifen.android.lap.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.valvifen.android.lap.helper.BundleContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Installs a manual of the sample catalogue (stubs/server/catalogue) as the installation service
 * leaves it, without the server: its folders under files/lap/bundles/<name>/, db/content.sqlite
 * built from the SQL files its manual.json lists, the content database imported and the bundle
 * stored as the active one.
 */
public final class SampleManual {

    private static final File CATALOGUE = new File("stubs/server/catalogue");

    private SampleManual() {
    }

    public static LapBundle install(Context context, String name) throws Exception {
        File source = new File(CATALOGUE, name);
        JSONObject manual = new JSONObject(Files.readString(new File(source, "manual.json").toPath()));
        // The server's file id and, before its '.', the bundle key
        String key = name + "_" + manual.getString("version");
        File bundleDir = new File(context.getFilesDir(), "lap/bundles/" + key);
        for (File folder : source.listFiles(File::isDirectory)) {
            copy(folder, new File(bundleDir, folder.getName()));
        }
        File dbDir = new File(bundleDir, "db");
        dbDir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dbDir, "content.sqlite"), null);
        JSONArray sqlFiles = manual.getJSONArray("sql");
        for (int i = 0; i < sqlFiles.length(); i++) {
            String sql = Files.readString(new File(CATALOGUE, sqlFiles.getString(i)).toPath());
            // One statement at a time: a ';' ends a statement only at the end of a line.
            for (String statement : sql.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)")) {
                if (!statement.isBlank()) {
                    db.execSQL(statement);
                }
            }
        }
        db.setVersion(7);
        db.close();

        LapBundle bundle = new LapBundle();
        bundle.setKey(key);
        bundle.setFileId(key + ".zip");
        bundle.setConfiguration(manual.getJSONObject("configuration").toString());
        bundle.setToken(new JSONObject().put("UserId", "1")
                .put("ProductModelSettings", manual.getJSONObject("configuration")).toString());
        bundle.setInstallationPath(bundleDir.getPath());
        bundle.setContentDbName(key + ".db");
        bundle.setInstallationStatus(2);
        bundle.setUpdatedDate(new Date());
        bundle.setIsActive(true);
        final boolean[] imported = {false};
        BundleContentDatabaseHelper importer = new BundleContentDatabaseHelper(context);
        importer.setBundleUnzipListener(new BundleContentDatabaseHelper.BundleContentDatabaseListener() {
            @Override public void onInitContentDatabaseSuccess(LapBundle b) { imported[0] = true; }
            @Override public void onInitContentDatabaseFailure(LapBundle b) { }
        });
        importer.initializeContentDatabase(bundle);
        if (!imported[0]) {
            throw new IllegalStateException("content database of " + name + " not imported");
        }
        bundle.persistBundleToDatabase(context).toBlocking().last();
        BundleProvider.clearActiveBundleCache();
        return bundle;
    }

    /**
     * Lets loaders and query handlers, which work on background threads and report on the main
     * looper, finish: runs the main looper until nothing has reached it for 200 ms.
     */
    public static void drain() throws InterruptedException {
        for (int i = 0, quiet = 0; i < 250 && quiet < 10; i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
