/*
 * Serves files from the "share" subfolder of the app cache through content URIs under AUTH. fileOf
 * turns a URI's last path segment into a file there, and query and openFile go through it. getType
 * looks only at the raw name's suffix. Existing files can be read, while names starting with "cam"
 * are accepted before the file exists, so a camera can write to them. insert, delete and update
 * change nothing.
 */
package ir.galmefen.feeder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * ارائه‌دهندهٔ محتوا برای فایل‌های پوشهٔ کش share؛ نوشتن فقط برای نام‌های
 * عکس دوربین (camNNN.jpg) مجاز است و نام‌ها به حروف و ارقام ساده محدودند.
 */
public class ShareProvider extends ContentProvider {
    static final String AUTH = "ir.galmefen.feeder.share";

    /**
     * No setup is needed; every file is resolved per call.
     */
    @Override public boolean onCreate() { return true; }

    File fileOf(Uri uri) throws FileNotFoundException {
        String n = uri.getLastPathSegment();
        // Allows 1–60 letters, digits, dots, underscores or hyphens, with no slash. "cam12.jpg"
        // passes, and a 61-character name or one with a space throws.
        if (n == null || !n.matches("[A-Za-z0-9._-]{1,60}")) throw new FileNotFoundException();
        File f = new File(new File(getContext().getCacheDir(), "share"), n);
        // A name starting with "cam" may point at a file that does not exist yet; any other
        // missing name is rejected.
        if (!f.exists() && !n.startsWith("cam")) throw new FileNotFoundException();
        return f;
    }

    /**
     * Returns one row with the display name and size; a cam file that does not exist yet reports
     * size 0. Any failure returns null instead of throwing.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String so) {
        try {
            File f = fileOf(u);
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (Exception e) { return null; }
    }
    /**
     * The suffix test is case-sensitive and anything unmatched falls back to zip, so "x.JPG" is
     * reported as application/zip.
     */
    @Override public String getType(Uri u) {
        String n = u.getLastPathSegment();
        if (n == null) return "application/octet-stream";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".csv")) return "text/csv";
        return "application/zip";
    }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Write access needs both a "w" in the mode and a name like "cam7.jpg". "cam7.jpeg", or
        // "rw" on "data.zip", silently gets a read-only descriptor.
        File f = fileOf(u);
        // نوشتنِ دوربین فقط روی قالبِ نام تصویر و با پسوند .jpg؛ هرچیز دیگری فقط خواندنی
        boolean write = mode != null && mode.contains("w")
            && f.getName().matches("cam[0-9]*\\.jpg");
        // Read-write access creates the file if needed and truncates any earlier photo.
        int flags = write
            ? (ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
               | ParcelFileDescriptor.MODE_TRUNCATE)
            : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(f, flags);
    }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
