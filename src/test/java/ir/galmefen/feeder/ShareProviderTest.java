package ir.galmefen.feeder;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: other apps reach the cache folder "share" through the provider that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    final Context app = RuntimeEnvironment.getApplication();
    final ContentResolver cr = app.getContentResolver();
    final File dir = new File(app.getCacheDir(), "share");

    static Uri uri(String n) { return Uri.withAppendedPath(Uri.parse("content://ir.galmefen.feeder.share"), n); }

    @Test public void sharedFileIsFoundTypedAndRead() throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "data.zip").toPath(), "PK-data".getBytes());
        try (Cursor c = cr.query(uri("data.zip"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("data.zip", c.getString(c.getColumnIndex("_display_name")));
            assertEquals(7, c.getLong(c.getColumnIndex("_size")));
        }
        assertEquals("application/zip", cr.getType(uri("data.zip")));
        assertEquals("image/jpeg", cr.getType(uri("cam1.jpg")));
        assertEquals("application/zip", cr.getType(uri("x.JPG")));
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri("data.zip"), "r")) {
            byte[] b = new byte[16];
            assertEquals("PK-data", new String(b, 0, new FileInputStream(pfd.getFileDescriptor()).read(b)));
        }
    }

    @Test public void onlyCameraNamesAreWritable() throws Exception {
        dir.mkdirs();
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri("cam12.jpg"), "w")) {
            new FileOutputStream(pfd.getFileDescriptor()).write("photo".getBytes());
        }
        assertEquals("photo", new String(Files.readAllBytes(new File(dir, "cam12.jpg").toPath())));
        Files.write(new File(dir, "data.zip").toPath(), "PK".getBytes());
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri("data.zip"), "rw")) {
            new FileOutputStream(pfd.getFileDescriptor()).write("x".getBytes());
            fail("data.zip must open read-only");
        } catch (IOException expected) {}
        assertEquals("PK", new String(Files.readAllBytes(new File(dir, "data.zip").toPath())));
        assertNull(cr.insert(uri("data.zip"), null));
        assertEquals(0, cr.delete(uri("data.zip"), null, null));
        assertTrue(new File(dir, "data.zip").exists());
    }

    @Test public void badOrMissingNamesAreRefused() throws Exception {
        dir.mkdirs();
        StringBuilder longName = new StringBuilder();
        while (longName.length() < 61) longName.append('a');
        // The first two exist, so only the name rule refuses them.
        for (String n : new String[]{"a b.zip", longName.toString()}) new File(dir, n).createNewFile();
        for (String n : new String[]{"a b.zip", longName.toString(), "missing.zip"}) {
            assertNull(n, cr.query(uri(n), null, null, null, null));
            try { cr.openFileDescriptor(uri(n), "r"); fail(n); } catch (FileNotFoundException expected) {}
        }
    }
}
