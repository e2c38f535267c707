/*
 * Finds this app's zip files that have arrived in shared storage, remembers which ones were
 * handled, schedules the content-triggered job, and posts or cancels the single arrival
 * notification. fresh walks fixed folder lists under external storage with one shared file-count
 * budget. It keeps files that match NAME and pass the size and age limits, and drops keys already
 * in the "seen" JSON map that markSeen writes. A key combines path, length and modification time,
 * so a rewritten file counts as new. All state lives in the private SharedPreferences file named
 * CH, which also serves as the notification channel id.
 */
package ir.galmefen.feeder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * دریافت خودکار فایل‌های زیپ (بلوتوث/پیام‌رسان) با الگوی نام
 * «...galmefen....zip»؛ این فقط پیشنهاد می‌دهد.
 */
public class AutoRecv {
    static final String CH = "autorecv";
    static final int JOB_ID = 4711;
    /**
     * Case-insensitive and anchored to the whole name: "Galmefen_report.ZIP" matches, but
     * "galmefen.zip.tmp" does not.
     */
    static final Pattern NAME = Pattern.compile("(?i)^.*galmefen.*\\.zip$");
    // پسوندهای شناخته‌شده که بررسی نمی‌شوند (مگر نام با الگوی NAME بخواند)
    static final Pattern FILE_EXT = Pattern.compile(
        "(?i)\\.(jpe?g|png|webp|gif|heic|mp4|mkv|3gp|mov|mp3|m4a|aac|ogg|opus|wav|amr|pdf|apk|zip|rar|7z|txt|docx?|xlsx?|pptx?|json|html?|vcf|tmp|part|crdownload)$");
    /**
     * 300 MiB, that is 314,572,800 bytes.
     */
    static final long MAX_SIZE = 300L * 1024 * 1024;
    /**
     * Ten days in milliseconds: 864,000,000.
     */
    static final long MAX_AGE = 10L * 86400000;

    /**
     * From API 30 only all-files access counts and READ_EXTERNAL_STORAGE is ignored; any error in
     * that check means no permission.
     */
    static boolean hasPerm(Context c) {
        if (Build.VERSION.SDK_INT >= 30) {
            try { return Environment.isExternalStorageManager(); } catch (Throwable t) { return false; }
        }
        return c.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(CH, Context.MODE_PRIVATE); }

    /**
     * For example "/storage/emulated/0/Download/galmefen.zip|1024|5000"; changing size or timestamp
     * yields a different key.
     */
    static String key(File f) { return f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified(); }

    /**
     * JSON that fails to parse yields an empty map, so every file then looks unseen.
     */
    static synchronized Map<String, Long> seen(Context c) {
        Map<String, Long> m = new HashMap<>();
        try {
            JSONObject o = new JSONObject(prefs(c).getString("seen", "{}"));
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next(); m.put(k, o.optLong(k));
            }
        } catch (Exception ignore) {}
        return m;
    }

    /**
     * The read-modify-write is done under the class lock, so two markSeen calls in this class
     * cannot drop each other's entry.
     */
    static synchronized void markSeen(Context c, File f) {
        Map<String, Long> m = seen(c);
        long now = System.currentTimeMillis();
        m.put(key(f), now);
        JSONObject o = new JSONObject();
        // Entries 60 days old or older are pruned on each write; the new entry has age 0 and is
        // always kept.
        for (Map.Entry<String, Long> e : m.entrySet())
            if (now - e.getValue() < 60L * 86400000) try { o.put(e.getKey(), e.getValue()); } catch (Exception ignore) {}
        prefs(c).edit().putString("seen", o.toString()).apply();
    }

    /**
     * Each pair is a folder relative to the external storage root plus the depth handed to walk.
     * Depth 2 on Download lists Download, its subfolders and their subfolders, because walk stops
     * only once depth drops below 0.
     */
    static final Object[][] FAST = { {"Download", 2}, {"Bluetooth", 1}, {"Documents", 1} };
    static final Object[][] DEEP = {
        {"Bale", 4}, {"Eitaa", 4}, {"Rubika", 4}, {"Telegram", 4}, {"Soroush", 4},
        {"iGap", 4}, {"WhatsApp", 4}, {"Android/media", 6},
        {"Pictures", 2}, {"Movies", 1}, {"Music", 1}
    };

    /** deep=false فقط پوشه‌های FAST؛ deep=true پوشه‌های DEEP هم بررسی می‌شوند. */
    static List<File> fresh(Context c, boolean deep) {
        // Without storage permission the result is empty rather than an error.
        List<File> out = new ArrayList<>();
        if (!hasPerm(c)) return out;
        File root = Environment.getExternalStorageDirectory();
        Map<String, Long> seen = seen(c);
        long now = System.currentTimeMillis();
        // A one-element array is passed by reference, so every recursive walk draws on the same
        // counter. FAST folders are walked first and so get the budget before DEEP ones.
        final int budget[] = {20000};                 // بودجهٔ تعداد فایل‌های بررسی‌شده
        for (Object[] r : FAST) walk(new File(root, (String) r[0]), (Integer) r[1], out, seen, now, budget);
        if (deep) for (Object[] r : DEEP) walk(new File(root, (String) r[0]), (Integer) r[1], out, seen, now, budget);
        // Oldest modification time first.
        Collections.sort(out, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        return out;
    }

    static void walk(File f, int depth, List<File> out, Map<String, Long> seen, long now, int[] budget) {
        if (depth < 0 || budget[0] <= 0) return;
        File[] kids;
        // listFiles gives null for a non-directory or an unreadable folder, which ends this
        // branch.
        try { kids = f.listFiles(); } catch (Exception e) { return; }
        if (kids == null) return;
        for (File k : kids) {
            // Every entry uses up budget, hidden and skipped ones included. Because of the
            // pre-decrement, a budget of 20000 examines at most 19,999 entries.
            if (--budget[0] <= 0) return;
            String nm = k.getName();
            // Hidden entries are skipped, and hidden directories are not entered.
            if (nm.startsWith(".")) continue;
            boolean mine = NAME.matcher(nm).matches();           // نام فایل زیپ این برنامه
            // This runs before the directory test, so a folder whose name ends in a listed
            // extension is not entered either. NAME matches get past it even though .zip is on the
            // list.
            if (!mine && FILE_EXT.matcher(nm).find()) continue;  // نوع نامربوط → رد کن
            if (k.isDirectory()) { walk(k, depth - 1, out, seen, now, budget); continue; }
            // Directories have been handled above; only files whose names match NAME go on to the
            // checks below.
            if (!mine) continue;
            long len = k.length(), lm = k.lastModified();
            // 22 bytes is the smallest valid zip, an empty end-of-central-directory record. A file
            // is also rejected if it is larger than MAX_SIZE, older than MAX_AGE, or already in
            // seen.
            if (len < 22 || len > MAX_SIZE || now - lm > MAX_AGE || seen.containsKey(key(k))) continue;
            out.add(k);
        }
    }

    static void schedule(Context c) {
        // Content-URI triggers need API 24; without permission the job could not read the folders,
        // so nothing is scheduled.
        if (Build.VERSION.SDK_INT < 24 || !hasPerm(c)) return;
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A fixed id means each call replaces any pending job of this service instead of
            // adding another.
            JobInfo.Builder b = new JobInfo.Builder(JOB_ID, new ComponentName(c, AutoJob.class));
            // Fires on changes to any item under the external files URI, including descendants.
            b.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Files.getContentUri("external"), JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            b.setTriggerContentUpdateDelay(4000);   // ۴ ثانیه صبر تا نوشتن تمام شود
            // Each new change restarts the 4 s wait, but the job runs within 20 s of the first
            // change anyway.
            b.setTriggerContentMaxDelay(20000);
            js.schedule(b.build());
        } catch (Throwable ignore) {}
    }

    /**
     * Called before every notification; creating a channel that already exists does not make a
     * duplicate.
     */
    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationChannel ch = new NotificationChannel(CH, "دریافت فایل",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("فایل برنامه یا گزارشی که با بلوتوث یا پیام\u200cرسان رسیده");
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        } catch (Throwable ignore) {}
    }

    static void notifyNew(Context c, List<File> hits) {
        try {
            channel(c);
            boolean anyReport = false, anyApp = false;
            for (File x : hits) {
                // Names containing "report" in any case count as reports and all others as app
                // files. For example, "galmefen_report.zip" plus "galmefen_map.zip" gives the mixed,
                // generic title.
                if (x.getName().toLowerCase().contains("report")) anyReport = true; else anyApp = true;
            }
            String title = (anyReport && !anyApp) ? "📥 گزارش کارگر رسید"
                : (anyApp && !anyReport) ? "📥 برنامه/نقشه مزرعه رسید" : "📥 فایل دستیار مزرعه رسید";
            // Opens MainActivity with the action ir.galmefen.feeder.AUTO; SINGLE_TOP reuses the
            // instance if it is already on top.
            Intent open = new Intent(c, MainActivity.class).setAction("ir.galmefen.feeder.AUTO")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 plus UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras. FLAG_IMMUTABLE exists only from API 23.
            PendingIntent pi = PendingIntent.getActivity(c, 0, open,
                (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)
                    | PendingIntent.FLAG_UPDATE_CURRENT);
            // Channels exist from API 26; older versions get priority and defaults on the builder
            // further down.
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CH) : new Notification.Builder(c);
            // The notification id is JOB_ID, so each new notification replaces the previous one,
            // and cancelNote removes it with the same id.
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
             .setContentTitle(title).setContentText("برای وارد کردن در «دستیار مزرعه» بزنید")
             .setContentIntent(pi).setAutoCancel(true);
            if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(JOB_ID, b.build());
        } catch (Throwable ignore) {}              // اعلان هرگز نباید فرایند رو ببَره
    }

    static void cancelNote(Context c) {
        try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(JOB_ID); }
        catch (Throwable ignore) {}
    }

}
