// Stand-in for Firebase Remote Config (not served here): serves the in-app defaults read from the
// app's XML resource; fetch() completes at once with nothing new, nothing is contacted.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig sInstance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<String, String>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /**
     * One instance per application. The application is found through
     * android.app.ActivityThread.currentApplication(), which works on devices and under
     * Robolectric; when it cannot be found the instance has no context and no defaults.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context app = currentApplication();
        if (sInstance == null || sInstance.context != app) {
            sInstance = new FirebaseRemoteConfig(app);
        }
        return sInstance;
    }

    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object app = activityThread.getMethod("currentApplication").invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (Throwable t) {
            Log.w(TAG, "no application context", t);
            return null;
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads a defaults XML resource of the form
     * &lt;defaultsMap&gt;&lt;entry&gt;&lt;key&gt;k&lt;/key&gt;&lt;value&gt;v&lt;/value&gt;&lt;/entry&gt;...&lt;/defaultsMap&gt;
     * and replaces the defaults with its entries. The task fails when the resource cannot be read.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        if (context == null) {
            return Tasks.forException(new IllegalStateException("no application context"));
        }
        Map<String, String> parsed = new HashMap<String, String>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(resourceId);
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key.trim(), value != null ? value : "");
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read defaults resource " + resourceId, e);
            return Tasks.forException(e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    /** Already complete: there is no server, so a fetch brings nothing new. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    /** Already complete with false: nothing new was fetched, so nothing was activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** The default value for the key, or "" when the key is unknown. */
    public String getString(String key) {
        if (key == null) {
            return "";
        }
        synchronized (defaults) {
            String value = defaults.get(key);
            return value != null ? value : "";
        }
    }
}
