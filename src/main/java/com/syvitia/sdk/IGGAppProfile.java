/*
 * Lazily created singleton over a LocalStorage named "app_profile" that stores timestamps as
 * "yyyy-MM-dd HH:mm:ss" strings in the US locale. initialize writes "created_at" once and posts
 * FIRST_START_UP the first time it runs, and updateLastLoginTime posts FIRST_LOGIN the first time
 * "last_logined_time" is written. The storage field initializer calls
 * IGGSDK.sharedInstance().getApplication(), so IGGSDK.setApplication must run before the first
 * sharedInstance() call.
 */
package com.syvitia.sdk;

import android.util.Log;

import com.syvitia.util.LocalStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IGGAppProfile {
    private static IGGAppProfile  instance;
    private LocalStorage storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), "app_profile");
    private static final String TAG = "IGGAppProfile";
    /**
     * Stays false until initialize runs, and is true only when that run created "created_at".
     */
    private boolean initializedJustNow;

    public static IGGAppProfile sharedInstance() {
        if (IGGAppProfile.instance == null) {
            IGGAppProfile.instance = new IGGAppProfile();
        }

        return IGGAppProfile.instance;
    }



    /**
     * The presence of "created_at" marks a launch as not the first. Its value is written before
     * the notification is posted, so an observer that re-enters this code sees the key already
     * present.
     */
    private void initializeCreatedAtField() {
        if (this.storage.keyExists("created_at")) {
            this.initializedJustNow = false;
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String dateString = dateFormat.format(new Date());
            this.storage.writeString("created_at", dateString);
            this.initializedJustNow = true;
            IGGNotificationCenter.sharedInstance().postNotification(new IGGNotification(IGGSDK.Notification.FIRST_START_UP, this));
        }
    }

    /**
     * Parses the stored last-login string. Only ParseException is caught, and in that case the
     * method returns null.
     */
    public Date getLastLoginTime() {
        Date returnedDate = null;
        String dateString = this.storage.readString("last_logined_time");

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            returnedDate = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return returnedDate;
    }

    public void initialize() {
        this.initializeCreatedAtField();
        Log.i(TAG, "Finish initializing");
    }


    public boolean isInitializedJustNow() {
        return this.initializedJustNow;
    }

    /**
     * Stores the value first and then reports it: onUpdated receives the previous and new strings
     * when the key existed, and onAdded is called otherwise. The listener must not be null.
     */
    public void setFieldWithEvents(String key, String value, FieldListener listener) {
        if (this.storage.keyExists(key)) {
            String oldValue = this.storage.readString(key);
            this.storage.writeString(key, value);
            listener.onUpdated(oldValue, value);
        } else {
            this.storage.writeString(key, value);
            listener.onAdded(value);
        }

    }

    public void updateLastLoginTime() {
        Log.i(TAG, "The last login time is updated");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String dateString = dateFormat.format(new Date());
        // FIRST_LOGIN is posted only from onAdded, so only the first write of the key triggers it.
        // The notification's sender is the anonymous listener, not the profile.
        this.setFieldWithEvents("last_logined_time", dateString, new FieldListener() {
            public void onAdded(String newValue) {
                IGGNotificationCenter.sharedInstance().postNotification(new IGGNotification(IGGSDK.Notification.FIRST_LOGIN, this));
            }

            public void onUpdated(String oldValue, String newValue) {
            }
        });
    }

    private interface FieldListener {
        void onAdded(String newValue);

        void onUpdated(String oldValue, String newValue);
    }
}
