// Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric does
// not have: one SQLite table holding the columns that this project's code reads and writes, and
// one file per row in the provider's own files folder. Collection Uris such as
// MediaStore.Downloads.EXTERNAL_CONTENT_URI take inserts and queries; a row's Uri (the collection
// with the row's id appended) is opened, updated, deleted, queried and typed.
package mediaprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = getContext().openOrCreateDatabase("media.db", 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
            + " _size INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
            + " last_modified INTEGER)");
        return true;
    }

    private static boolean isRow(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String[] idArgs(Uri uri) {
        return new String[] { String.valueOf(ContentUris.parseId(uri)) };
    }

    private File fileOf(long id) {
        File folder = new File(getContext().getFilesDir(), "media");
        folder.mkdirs();
        return new File(folder, String.valueOf(id));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (rowValue(uri, "_id") == null) throw new FileNotFoundException("No entry " + uri);
        return ParcelFileDescriptor.open(fileOf(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes only the row named by the Uri and ignores the selection; on a collection Uri
        // parseId throws, whereas MediaStore updates the rows that the selection matches.
        return db.update(TABLE, values, "_id = ?", idArgs(uri));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As with update, the selection is ignored and a collection Uri throws here, unlike
        // MediaStore, which deletes the rows the selection matches.
        fileOf(ContentUris.parseId(uri)).delete();
        return db.delete(TABLE, "_id = ?", idArgs(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // _size is the length of each row's file, for the rows that have one.
        try (Cursor rows = db.query(TABLE, new String[] { "_id" }, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                File file = fileOf(rows.getLong(0));
                if (file.exists()) {
                    ContentValues size = new ContentValues();
                    size.put("_size", file.length());
                    db.update(TABLE, size, "_id = ?", new String[] { rows.getString(0) });
                }
            }
        }
        if (isRow(uri)) {
            selection = "_id = ?";
            selectionArgs = idArgs(uri);
        }
        // Every collection reads the one table, so a query on one collection also returns rows
        // inserted through another, which MediaStore keeps apart.
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return rowValue(uri, "mime_type");
    }

    /** One column of the row that the Uri names, or null when it names none. */
    private String rowValue(Uri uri, String column) {
        if (!isRow(uri)) return null;
        try (Cursor row = db.query(TABLE, new String[] { column }, "_id = ?", idArgs(uri), null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
