// Stand-in for OneSignal 4.x (not served here): keeps the log levels, the application context and
// the app id it is given; nothing else, and nothing is contacted.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public enum LOG_LEVEL {
        NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE
    }

    private static volatile LOG_LEVEL sLogCatLevel = LOG_LEVEL.WARN;
    private static volatile LOG_LEVEL sVisualLevel = LOG_LEVEL.NONE;
    private static volatile Context sContext;
    private static volatile String sAppId;

    private OneSignal() {
    }

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        sLogCatLevel = logCatLevel;
        sVisualLevel = visualLevel;
    }

    public static void initWithContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            sContext = app != null ? app : context;
        }
    }

    public static void setAppId(String appId) {
        sAppId = appId;
    }
}
