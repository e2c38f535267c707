package ir.galmefen.feeder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 5: the start, and the screen that lists and hands on arrived files. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @After public void back() { MainActivity.fg = false; }

    static String names(MainActivity a) {
        ListAdapter ad = a.getListView().getAdapter();
        String s = "";
        for (int i = 0; i < ad.getCount(); i++) s += ad.getItem(i) + ";";
        return s;
    }

    /** The actions of the screens that the activity asked for, such as a settings page or a permission dialog. */
    static String asked(MainActivity a) {
        String s = "";
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) s += i.getAction() + " " + i.getDataString() + ";";
        return s;
    }

    @Test public void startSchedulesTheJobAndMarksTheScreenInFront() {
        AutoRecvTest.grant();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.fg);
        JobInfo job = js.getPendingJob(AutoRecv.JOB_ID);
        assertEquals(AutoJob.class.getName(), job.getService().getClassName());
        assertNotNull(job.getTriggerContentUris());
        assertFalse(asked(c.get()).contains(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION));
        c.pause();
        assertFalse(MainActivity.fg);
    }

    @Test public void startWithoutAccessAsksForIt() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(asked(a).contains(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION + " package:ir.galmefen.feeder;"));
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    @Test public void listsArrivalsAndForgetsATappedOne() throws Exception {
        AutoRecvTest.grant();
        File dl = AutoRecvTest.put("Download/galmefen_report.zip", 30, 2 * AutoRecvTest.HOUR);
        File tg = AutoRecvTest.put("Telegram/galmefen_map.zip", 30, AutoRecvTest.HOUR);
        AutoRecv.notifyNew(app, List.of(dl, tg));
        Intent auto = new Intent(app, MainActivity.class).setAction("ir.galmefen.feeder.AUTO");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, auto).setup().get();
        assertEquals("galmefen_report.zip;galmefen_map.zip;", names(a));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        a.getListView().performItemClick(null, 0, 0);
        assertEquals("galmefen_map.zip;", names(a));
        assertEquals("galmefen_map.zip;", names(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
