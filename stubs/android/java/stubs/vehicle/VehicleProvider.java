package stubs.vehicle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vehicle app's content provider (another app, not to be had), which the manual
 * app reads for the owner's cars (at "/") and for the topic the vehicle app links to (at
 * "/topic"). Serves the rows of stubs/vehicle-app/vehicles.json; a test registers it under the
 * authority the app reads.
 */
public class VehicleProvider extends ContentProvider {
    /**
     * Columns in the order the callers read them by position.
     */
    private static final String[] VEHICLE_COLUMNS = {
            "_id", "vin", "market", "model", "year", "nickname", "vehicle_type_code", "fuel_type", "active"
    };
    private static final String[] TOPIC_COLUMNS = {"_id", "vin", "topic", "topicID"};

    /**
     * The data file, relative to the working directory (the repository root).
     */
    public static File sDataFile = new File("stubs/vehicle-app/vehicles.json");

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The rows in the file's order; a selection "column=?" keeps those whose column equals the
     * argument.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean isTopic = "topic".equals(uri.getLastPathSegment());
        String[] columns = isTopic ? TOPIC_COLUMNS : VEHICLE_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            JSONArray rows = new JSONObject(new String(Files.readAllBytes(sDataFile.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray(isTopic ? "topics" : "vehicles");
            String column = selection == null ? null : selection.replace("=?", "").trim();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (column != null && !row.optString(column).equals(selectionArgs[0])) {
                    continue;
                }
                Object[] values = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    values[c] = row.opt(columns[c]);
                }
                cursor.addRow(values);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unable to read " + sDataFile, e);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
