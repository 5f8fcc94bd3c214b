/*
 * SQLite persistence for the app state. The kv table holds the current "state" and "lastBackup"
 * entries, backups keeps up to 30 earlier state snapshots, and received keeps incoming reports
 * keyed by content hash. validate is the shared gate that saveState, archive and
 * LocalTransfer.offer run before storing or sending JSON. Instance methods synchronize on the
 * store, so calls from UI and transfer threads run one at a time.
 */
package ir.bravavel.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStore extends SQLiteOpenHelper {
    NativeStore(Context context) {
        super(context, "bravavel.db", null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT NOT NULL)");
        db.execSQL("CREATE TABLE backups (id INTEGER PRIMARY KEY AUTOINCREMENT, at INTEGER NOT NULL, body TEXT NOT NULL)");
        // hash as primary key is what lets archive detect a duplicate report.
        db.execSQL("CREATE TABLE received (hash TEXT PRIMARY KEY, at INTEGER NOT NULL, body TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any database version above 1 makes opening fail instead of migrating.
        throw new IllegalStateException("Migration required");
    }

    /**
     * Returns "" for an absent key, so a missing entry and a stored empty string look the same.
     */
    synchronized String get(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k=?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    synchronized void put(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("k", key);
        row.put("v", value);
        getWritableDatabase().insertWithOnConflict("kv", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Throws on the first broken rule and otherwise returns the parsed object. A missing
     * schemaVersion reads as "" and fails the prefix check, and items, transactions and locations
     * must all be arrays within their count caps.
     */
    static JSONObject validate(String value) throws Exception {
        // The limit is on UTF-8 bytes: Wire.MAX_BYTES = 8,388,608.
        if (value.getBytes(StandardCharsets.UTF_8).length > Wire.MAX_BYTES) throw new Exception("حجم اطلاعات بیش از ۸ مگابایت است.");
        JSONObject state = new JSONObject(value);
        if (!state.optString("schemaVersion").startsWith("3")) throw new Exception("نسخه اطلاعات سازگار نیست.");
        JSONArray items = state.getJSONArray("items");
        JSONArray transactions = state.getJSONArray("transactions");
        JSONArray locations = state.getJSONArray("locations");
        if (items.length() > 30_000 || transactions.length() > 100_000 || locations.length() > 30_000) throw new Exception("تعداد رکوردها بیش از حد مجاز است.");
        Set<String> itemIds = new HashSet<>(), transactionIds = new HashSet<>(), locationIds = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            // IDs are 1–120 letters, digits, underscores or hyphens, unique within their array,
            // because HashSet.add returns false on a repeat; the name must have non-blank text.
            if (!id.matches("[A-Za-z0-9_-]{1,120}") || !itemIds.add(id) || item.getString("name").trim().isEmpty()) throw new Exception("شناسه یا نام کالا معتبر نیست.");
            double quantity = item.getDouble("quantity");
            // Zero quantity is allowed; negative, NaN and infinite values are rejected.
            if (Double.isNaN(quantity) || Double.isInfinite(quantity) || quantity < 0) throw new Exception("موجودی معتبر نیست.");
        }
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject transaction = transactions.getJSONObject(i);
            String id = transaction.getString("id");
            // All items are collected before transactions are checked, so itemId may reference an
            // item anywhere in the items array.
            if (!id.matches("[A-Za-z0-9_-]{1,120}") || !transactionIds.add(id) || !itemIds.contains(transaction.getString("itemId"))) throw new Exception("پیوند سند معتبر نیست.");
            double quantity = transaction.getDouble("quantity");
            if (Double.isNaN(quantity) || Double.isInfinite(quantity) || quantity < 0) throw new Exception("مقدار سند معتبر نیست.");
        }
        // A separate pass is needed because linkedTransactionId may point to a transaction later
        // in the array; a missing or empty link is allowed.
        for (int i = 0; i < transactions.length(); i++) {
            String link = transactions.getJSONObject(i).optString("linkedTransactionId");
            if (!link.isEmpty() && !transactionIds.contains(link)) throw new Exception("پیوند بازگشت سند معتبر نیست.");
        }
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            String id = location.getString("id");
            if (!id.matches("[A-Za-z0-9_-]{1,120}") || !locationIds.add(id) || location.getString("name").trim().isEmpty()) throw new Exception("محل معتبر نیست.");
        }
        return state;
    }

    /**
     * The snapshot, new state and pruning all commit together, or none do if anything throws.
     */
    synchronized void saveState(String value, boolean force) throws Exception {
        validate(value);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            String previous = get("state");
            long now = System.currentTimeMillis();
            long lastBackup = 0;
            // A missing or unparsable timestamp counts as 0, so the first save over an existing
            // state always snapshots.
            try { lastBackup = Long.parseLong(get("lastBackup")); } catch (Exception ignored) {}
            // Snapshots the previous state when forced or when more than 600,000 ms have passed,
            // and never when there is no previous state or it is unchanged; with a last backup at
            // minute 0, an unforced save at minute 5 skips and one at minute 11 snapshots.
            if ((force || now - lastBackup > 10 * 60_000) && !previous.isEmpty() && !previous.equals(value)) {
                ContentValues backup = new ContentValues();
                backup.put("at", now);
                backup.put("body", previous);
                database.insertOrThrow("backups", null, backup);
                put("lastBackup", String.valueOf(now));
            }
            put("state", value);
            // Keeps the 30 highest ids, that is the newest snapshots, on every save.
            database.execSQL("DELETE FROM backups WHERE id NOT IN (SELECT id FROM backups ORDER BY id DESC LIMIT 30)");
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Returns true when a new row was stored and false when the same body hash already exists,
     * because CONFLICT_IGNORE yields -1. Identical text deduplicates, while reformatted JSON
     * counts as a new report.
     */
    synchronized boolean archive(String value) throws Exception {
        validate(value);
        String hash = Wire.hex(Wire.hash(value.getBytes(StandardCharsets.UTF_8)));
        ContentValues row = new ContentValues();
        row.put("hash", hash);
        row.put("at", System.currentTimeMillis());
        row.put("body", value);
        return getWritableDatabase().insertWithOnConflict("received", null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    synchronized String archiveBody(String hash) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM received WHERE hash=?", new String[]{hash})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Lists reports newest first by receive time, re-parsing each body; the name comes from
     * reportInfo.warehouse or is "" when reportInfo is absent.
     */
    synchronized JSONArray archives() throws Exception {
        JSONArray output = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT hash,at,body FROM received ORDER BY at DESC", null)) {
            while (cursor.moveToNext()) {
                JSONObject report = new JSONObject(cursor.getString(2));
                JSONObject summary = new JSONObject();
                summary.put("hash", cursor.getString(0));
                summary.put("at", cursor.getLong(1));
                summary.put("name", report.optJSONObject("reportInfo") == null ? "" : report.getJSONObject("reportInfo").optString("warehouse"));
                summary.put("items", report.getJSONArray("items").length());
                summary.put("transactions", report.getJSONArray("transactions").length());
                output.put(summary);
            }
        }
        return output;
    }

    /**
     * Newest snapshots come first by id; each body is re-parsed only to count its items.
     */
    synchronized JSONArray backups() throws Exception {
        JSONArray output = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,at,body FROM backups ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) {
                JSONObject state = new JSONObject(cursor.getString(2));
                JSONObject row = new JSONObject();
                row.put("id", cursor.getLong(0));
                row.put("at", cursor.getLong(1));
                row.put("items", state.getJSONArray("items").length());
                output.put(row);
            }
        }
        return output;
    }

    /**
     * Returns "" when no snapshot has that id.
     */
    synchronized String backupBody(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM backups WHERE id=?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
}
