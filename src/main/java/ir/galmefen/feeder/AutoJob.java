/*
 * Runs when the media store reports changed files: a background thread scans the fast folders for
 * new matching zip files and posts one notification only when the hits include a key not already
 * stored under "noted". After each run, successful or not, the job schedules its next trigger and
 * reports that it is finished. onStartJob returns true so the system keeps the job alive until
 * jobFinished is called.
 */
package ir.galmefen.feeder;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** وقتی گوشی محتوای فایل جدیدی تشخیص بده، با تأخیر ۴ ثانیه اسکن می‌کند (تا کپی بلوتوث یا دانلود تمام شود). */
public class AutoJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // JobService callbacks run on the main thread, and the folder walk can touch thousands of
        // files, so the work moves to its own thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // While MainActivity.fg is true the scan is skipped, but the job is still
                    // rescheduled below.
                    if (!MainActivity.fg) {
                        List<File> hits = AutoRecv.fresh(AutoJob.this, false);
                        Set<String> cur = new HashSet<>();
                        for (File f : hits) cur.add(AutoRecv.key(f));
                        SharedPreferences sp = AutoRecv.prefs(AutoJob.this);
                        Set<String> noted = sp.getStringSet("noted", new HashSet<String>());
                        boolean changed = false;
                        // Only keys missing from "noted" count; files that merely disappeared do
                        // not. For example, noted {A,B} and cur {A} gives no notification and
                        // leaves "noted" as {A,B}.
                        for (String k : cur) if (!noted.contains(k)) changed = true;
                        if (changed) {                       // سیگنال تازه (نه تکرار)
                            // The notification gets every current hit, old and new, so its title
                            // reflects everything now waiting.
                            AutoRecv.notifyNew(AutoJob.this, hits);
                            // فقط همین لحظه را ثبت کن
                            sp.edit().putStringSet("noted", cur).apply();
                        }
                    }
                } catch (Throwable ignored) {}
                // This sits outside the try, so the trigger chain continues even if scanning or
                // notifying throws.
                AutoRecv.schedule(AutoJob.this);           // زنجیره را ادامه بده
                // false asks for no retry; the next run comes from the trigger scheduled just
                // above.
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    /**
     * Returning false means this stopped run is not retried; the fresh schedule takes its place.
     */
    @Override public boolean onStopJob(JobParameters params) { AutoRecv.schedule(this); return false; }
}
