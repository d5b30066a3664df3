/*
 * Stand-in for two programs of a device that the app talks to, the media provider (MediaStore) and
 * the document picker's provider: it serves the image files of one folder, <external
 * storage>/Pictures, by name (size, path, display name, the file itself), and keeps the rows that
 * apps insert into MediaStore. The start and the tests register it for the authorities
 * "media" and "com.android.providers.media.documents".
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
    public static final String AUTHORITIES = MediaStore.AUTHORITY + ";com.android.providers.media.documents";

    private final List<ContentValues> inserted = new ArrayList<>();

    public static File folder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        folder.mkdirs();
        return folder;
    }

    /** What the document picker hands back for a file of the folder. */
    public static Uri documentUri(String name) {
        return DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The folder's file that a document uri, or a MediaStore query by _id, names. */
    private static File file(Uri uri, String selection, String[] selectionArgs) {
        if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return "_id=?".equals(selection) && selectionArgs != null ? new File(folder(), selectionArgs[0]) : null;
        }
        String id = DocumentsContract.getDocumentId(uri);
        return new File(folder(), id.substring(id.indexOf(':') + 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(uri, selection, selectionArgs);
        if (file == null) {
            // The rows apps inserted into MediaStore.
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA};
            MatrixCursor rows = new MatrixCursor(columns);
            for (ContentValues values : inserted) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = values.get(columns[i]);
                }
                rows.addRow(row);
            }
            return rows;
        }
        if (!file.exists()) {
            return new MatrixCursor(projection);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case MediaStore.MediaColumns.SIZE:
                    row[i] = file.length();
                    break;
                case MediaStore.MediaColumns.DATA:
                    row[i] = file.getPath();
                    break;
                case MediaStore.MediaColumns.DISPLAY_NAME:
                    row[i] = file.getName();
                    break;
                default:
                    row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri, null, null);
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
