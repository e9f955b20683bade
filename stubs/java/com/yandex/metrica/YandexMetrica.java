// Stand-in for Yandex AppMetrica (legacy com.yandex.metrica API, not served here): records the
// activation and the auto-tracking request; sends nothing and never throws.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public class YandexMetrica {

    private static volatile YandexMetricaConfig sConfig;
    private static volatile boolean sActivated;
    private static volatile boolean sAutoTracking;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        sConfig = config;
        sActivated = true;
    }

    public static void enableActivityAutoTracking(Application application) {
        sAutoTracking = application != null;
    }
}
