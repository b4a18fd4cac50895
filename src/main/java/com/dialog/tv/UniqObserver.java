/*
 * Watches the TV notifications content provider and hands the current notification list to native
 * code. The constructor scans installed packages for a provider whose authority contains the
 * notifications authority. When one is found, it posts a task to the main looper that runs 30
 * seconds later. That task creates six notification channels on API 26 and up, then registers a
 * content observer on a cursor from the count URI. Each change the observer sees calls
 * getNotifications, which repeats the provider check, reads every sbn_key and passes a ';'-joined
 * string to onNotificationsChanged.
 */
package com.dialog.tv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UniqObserver {
    private static final String TAG = "[UniqObserver]";
    /**
     * getNotifications reads only the sbn_key column from this URI, and its authority also drives
     * the provider check in isATV.
     */
    public static final Uri NOTIF_CONTENT_URI = Uri.parse(
        "content://com.android.tv.notifications.NotificationContentProvider/notifications");
    /**
     * Queried only to get a cursor that can carry the observer; none of its rows are read.
     */
    private static final Uri NOTIF_COUNT_URI = Uri.parse(
        "content://com.android.tv.notifications.NotificationContentProvider/notifications/count");
    private Context mContext;
    /**
     * Static, so each new instance replaces the resolver that every instance, and every observer
     * callback, goes through.
     */
    private static ContentResolver mContentResolver;
    /**
     * Held in a field so the cursor carrying the observer outlives initNotificationObserver.
     */
    private Cursor mCursor;
    private String notifProviderAuthority = NOTIF_CONTENT_URI.getAuthority();
    private NotificationManager mNotificationManager;

    public UniqObserver(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();

        // Runs synchronously on the constructor's thread and walks every installed package before
        // deciding whether to schedule anything.
        if (isATV()) {
            Log.d(TAG, "Notification authority [" + notifProviderAuthority + "] found, initializing Android system notifications");
            
            // notification initialization is delayed by 30 seconds
            new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Notification initialization started");
                        // NotificationChannel only exists from API level 26, so older devices skip
                        // channel creation but still register the observer.
                        if (Build.VERSION.SDK_INT >= 26) {
                            initNotificationChannel();
                        }

                        initNotificationObserver();
                        Log.d(TAG, "Notification initialization ended");
                    }
                }, 30000);
        } else {
            Log.d(TAG, "Notification authority [" + notifProviderAuthority + "] not found, skipping Android system notifications initialization");
        }
    }

    /**
     * Returns true at the first provider whose authority contains the given text as a substring,
     * so a longer authority that includes it also matches. Packages that declare no providers
     * leave providers null and are skipped; with no match the result is false.
     */
    private boolean getProvider(String authority)
    {
        for (PackageInfo pack : mContext.getPackageManager().getInstalledPackages(
            PackageManager.GET_PROVIDERS))
        {
            ProviderInfo[] providers = pack.providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    if (provider.authority != null && provider.authority.contains(authority))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * A device whose Build.MODEL contains the excluded marker gets false without any package scan.
     * Otherwise the result is the provider scan, which is redone on every call, including each
     * getNotifications.
     */
    public boolean isATV()
    {
        //disabled for OrbitMall devices
        if (Build.MODEL.contains("OrbitMall")){
            Log.d(TAG, "isATV: disabled for OrbitMall device");
            return false;
        }
        
        return getProvider(notifProviderAuthority);
    }

    /**
     * Creates one channel per platform importance level, from none to max, with the lowercase
     * level name as the id.
     */
    private void initNotificationChannel() {
        Log.d(TAG, "initNotificationChannel");

        // If this lookup yields null, createNotificationChannel skips every channel instead of
        // failing.
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel("none",    "none level",    NotificationManager.IMPORTANCE_NONE         );
        createNotificationChannel("min",     "min level",     NotificationManager.IMPORTANCE_MIN          );
        createNotificationChannel("low",     "low level",     NotificationManager.IMPORTANCE_LOW          );
        createNotificationChannel("default", "default level", NotificationManager.IMPORTANCE_DEFAULT      );
        createNotificationChannel("high",    "high level",    NotificationManager.IMPORTANCE_HIGH         );
        createNotificationChannel("max",     "max level",     NotificationManager.IMPORTANCE_MAX          );
    }

    /**
     * The priority argument is passed as the channel's importance, and the channel is registered
     * only when the manager was obtained.
     */
    private void createNotificationChannel(String id, String name, int priority) {
        NotificationChannel channel = new NotificationChannel(id, name, priority);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A SecurityException from the query or the registration is logged and swallowed, which leaves
     * notifications unobserved. Any other runtime exception during registration closes the cursor
     * and propagates.
     */
    private void initNotificationObserver() {
        Log.d(TAG, "initNotificationObserver");

        try {
            mCursor = mContentResolver.query(NOTIF_COUNT_URI, null, null, null, null, null);
            Log.d(TAG, "NOTIF_COUNT QUERY resolved ");            

            if (mCursor != null) {
                Log.d(TAG, "NOTIF_COUNT QUERY has cursor");            
                try {
                    // Built inside the delayed runnable on the main looper, so the observer's
                    // Handler binds to the main looper and onChange runs there.
                    mCursor.registerContentObserver(new NotificationObserver());
                } catch (RuntimeException e) {
                    // Closing before rethrowing keeps a failed registration from leaving the
                    // cursor open.
                    mCursor.close();
                    throw e;
                }
            }
        } catch( SecurityException e ) {
            Log.d(TAG, "initNotificationObserver error: " + e);
        }
    }
		
    /**
     * Keeps the third '|'-separated field of each row's sbn_key, each followed by ';'. For
     * example, 'a|b|c|d' adds 'c;' and 'a|b' adds nothing. The result is sent to native code even
     * when it is empty.
     */
    public void getNotifications() {
        Log.d(TAG, "getNotifications");       

        // A device that fails the check returns without notifying native code at all.
        if (!isATV()) {
            return;
        }

        try {
            Cursor notifCursor = mContentResolver.query(
                NOTIF_CONTENT_URI,
                new String[] {"sbn_key"},
                null,
                null,
                null);

            Log.d(TAG, "NOTIF_CONTENT_URI RESOLVED ");
            if (notifCursor != null) 
                Log.d(TAG, "NOTIF_CONTENT_URI has cursor ");

            // Stays empty when there is no cursor or no rows, and native code then receives "".
            String notifications = ""; //stringify our notifications list

            if (notifCursor != null) {
                if (notifCursor.moveToFirst()) {
                    do {
                        // split takes a regular expression, so the pipe must be escaped; fields
                        // after the third are ignored.
                        String[] arr = notifCursor.getString(0).split("\\|");
                        if (arr.length >= 3) {
                            notifications = notifications + arr[2] + ";";
                        }
                    } while (notifCursor != null && notifCursor.moveToNext());
                }
            }


            // Runs on whichever thread called getNotifications, which is the main looper when the
            // observer triggers it.
            onNotificationsChanged(notifications); //notify native layer of notifications changes

            if (notifCursor != null) {
                notifCursor.close();
            }

        } catch( SecurityException e ) {
            // A SecurityException from the query is logged, and native code is not notified for
            // that call.
            Log.d(TAG, "getNotifications error: " + e);
        }
    }

    /**
     * Declared native, so a library that defines it must be loaded before getNotifications reaches
     * this call.
     */
    public native void onNotificationsChanged(String notifications);


    /**
     * Reloads the whole list on every change rather than reading what changed.
     */
    private class NotificationObserver extends ContentObserver {
        public NotificationObserver() {
            // new Handler() binds to the constructing thread's looper, so this must be built on a
            // thread that has one.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "Notification change " + (selfChange ? "self" : ""));
            getNotifications();
        }

        // for notification sending even to the observing application
        @Override 
        public boolean deliverSelfNotifications() { 
            return true; 
        }
    }
}
