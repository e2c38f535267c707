package ir.galmefen.feeder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 2 and 3 through AutoJob, and job 4: the rules of AutoRecv.fresh and walk. */
@RunWith(RobolectricTestRunner.class)
public class AutoRecvTest {
    static final long HOUR = 3600000;
    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    /** Under Robolectric all-files access is granted once an external dir is added. */
    static void grant() { ShadowEnvironment.addExternalDir("granted"); }

    /** Writes size bytes at path under external storage, modified age ms ago. */
    static File put(String path, int size, long age) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    List<File> fresh(boolean deep) { return AutoRecv.fresh(app, deep); }

    @After public void back() { MainActivity.fg = false; }

    void runJob() throws Exception {
        AutoJob job = Robolectric.setupService(AutoJob.class);
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(job).getIsJobFinished()) {
            assertTrue("job did not finish", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    String title() {
        Notification n = shadowOf(nm).getNotification(AutoRecv.JOB_ID);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test public void jobNotifiesOnlyForNewArrivalsAndReschedules() throws Exception {
        grant();
        put("Download/galmefen_report.zip", 30, HOUR);
        runJob();
        assertEquals("📥 گزارش کارگر رسید", title());
        Notification n = shadowOf(nm).getNotification(AutoRecv.JOB_ID);
        assertEquals("autorecv", n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("ir.galmefen.feeder.AUTO", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertNotNull(js.getPendingJob(AutoRecv.JOB_ID));

        nm.cancelAll();
        runJob();
        assertNull("same files, no new notification", title());

        put("Download/galmefen_map.zip", 30, HOUR);
        runJob();
        assertEquals("📥 فایل دستیار مزرعه رسید", title());

        nm.cancelAll();
        js.cancelAll();
        MainActivity.fg = true;
        put("Bluetooth/galmefen_new.zip", 30, HOUR);
        runJob();
        assertNull("no scan while the screen is in front", title());
        assertNotNull(js.getPendingJob(AutoRecv.JOB_ID));
    }

    @Test public void onlyThisAppsZipNamesCount() throws Exception {
        grant();
        File mine = put("Download/Galmefen_report.ZIP", 30, HOUR);
        put("Download/galmefen.zip.tmp", 30, HOUR);
        put("Download/other.zip", 30, HOUR);
        put("Download/.galmefen_hidden.zip", 30, HOUR);
        put("Download/.hidden/galmefen_a.zip", 30, HOUR);
        put("Download/pics.jpg/galmefen_b.zip", 30, HOUR);
        assertEquals(List.of(mine), fresh(false));
    }

    @Test public void sizeAgeAndSeenLimits() throws Exception {
        grant();
        File ok = put("Download/galmefen_ok.zip", 22, HOUR);
        put("Download/galmefen_small.zip", 21, HOUR);
        put("Download/galmefen_old.zip", 30, 11 * 24 * HOUR);
        File done = put("Download/galmefen_done.zip", 30, HOUR);
        AutoRecv.markSeen(app, done);
        assertEquals(List.of(ok), fresh(false));
        // A rewritten file has a new key and counts again.
        done.setLastModified(done.lastModified() - 1000);
        assertEquals(2, fresh(false).size());
    }

    @Test public void depthDeepFoldersAndOrder() throws Exception {
        grant();
        File nested = put("Download/a/b/galmefen_2.zip", 30, 2 * HOUR);
        put("Download/a/b/c/galmefen_deep.zip", 30, HOUR);
        File bt = put("Bluetooth/galmefen_1.zip", 30, 3 * HOUR);
        File tg = put("Telegram/Telegram Documents/galmefen_3.zip", 30, 4 * HOUR);
        assertEquals(List.of(bt, nested), fresh(false));
        assertEquals(List.of(tg, bt, nested), fresh(true));
    }

    @Test public void nothingWithoutStorageAccess() throws Exception {
        put("Download/galmefen_report.zip", 30, HOUR);
        assertTrue(fresh(true).isEmpty());
    }
}
