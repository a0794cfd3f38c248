package com.tellador.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellador.model.UserProfile;
import com.tellador.net.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Small app-wide helpers. init must run at application start, before any method that reads files,
 * preferences or the device id.
 */
public class Utils2 {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** "artist - title"; either part alone when the other is empty, "" when both are. */
    public static String joinWithDash(String artist, String title) {
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasTitle = title != null && title.length() > 0;
        if (hasArtist && hasTitle) {
            return artist + " - " + title;
        }
        return hasArtist ? artist : hasTitle ? title : "";
    }

    /** Where a downloaded track is kept on the device. */
    public static File getDataFile(int trackId) {
        return new File(new File(appContext.getFilesDir(), "tracks"), trackId + ".mp3");
    }

    public static boolean dataFileExists(int trackId) {
        return getDataFile(trackId).exists();
    }

    private static File getUserDataFile() {
        return new File(appContext.getFilesDir(), "user.json");
    }

    private static Gson userGson() {
        // Dates in the API's form, through ApiClient's dateFormat (set by ApiClient.init).
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new ApiClient.DateTypeAdapter())
                .create();
    }

    /** Keeps the signed-in user's profile on the device (only the UserProfile fields). */
    public static void saveUserData(UserProfile user) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(getUserDataFile()), "UTF-8")) {
            userGson().toJson(user, UserProfile.class, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The saved profile, or null when none is saved or it cannot be read. */
    public static UserProfile loadUserData() {
        File file = getUserDataFile();
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            return userGson().fromJson(reader, UserProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteUserData() {
        getUserDataFile().delete();
    }

    /** Whole years from one date to the other (an age), counted in UTC. */
    public static int yearsBetween(Date from, Date to) {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.setTime(from);
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.setTime(to);
        int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        if (end.get(Calendar.MONTH) < start.get(Calendar.MONTH)
                || (end.get(Calendar.MONTH) == start.get(Calendar.MONTH)
                && end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    /** A null view (nothing focused) does nothing. */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity.getWindow().getDecorView());
    }

    /**
     * The device's ANDROID_ID; where the system has none, an id made once and kept in the app's
     * preferences. Never null (it is sent as a header value).
     */
    public static synchronized String getAndroidId() {
        String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            SharedPreferences prefs = appContext.getSharedPreferences("device", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    /** Manufacturer and model, e.g. "Google Pixel 7". */
    public static String getDeviceName() {
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Like String.compareToIgnoreCase; null sorts first and two nulls are equal. */
    public static int compareIgnoreCase(String a, String b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a.compareToIgnoreCase(b);
    }

    /** Seconds as m:ss, e.g. 75 -> "1:15"; fractions are dropped. */
    public static String formatDuration(float seconds) {
        int total = (int) seconds;
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }
}
