/*
 * Serves picked files through content URIs. uri records a file's absolute path in a static set and
 * builds a content URI whose path is that file path. query and openFile accept only URIs whose
 * path was recorded: query returns the display name and size, openFile a read-only descriptor.
 * insert, delete and update always throw.
 */
package start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

/**
 * The provider behind the document picker of the start ({@code pick FILE}): a picked file as a
 * device's picker hands it on, a content URI with its display name and size and its bytes.
 */
public class Picked extends ContentProvider {
    static final String AUTHORITY = "start.picked";
    /**
     * Shared by all callers and only ever added to in this file, so a file stays readable for the
     * life of the process once uri has been called for it.
     */
    static final Set<String> files = new HashSet<>();

    static Uri uri(File f) {
        files.add(f.getAbsolutePath());
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(f.getAbsolutePath()).build();
    }

    private static File file(Uri uri) throws FileNotFoundException {
        // Paths never handed out by uri are refused, even if the file exists.
        if (!files.contains(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return new File(uri.getPath());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f;
        // An unknown URI gives a null cursor rather than an exception.
        try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection, both openable columns are returned.
        String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[cols.length];
        for (int k = 0; k < cols.length; k++) {
            // Any requested column other than display name and size stays null in the row.
            if (OpenableColumns.DISPLAY_NAME.equals(cols[k])) row[k] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[k])) row[k] = f.length();
        }
        MatrixCursor c = new MatrixCursor(cols);
        c.addRow(row);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored: the file is opened read-only even if write access was asked for.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
