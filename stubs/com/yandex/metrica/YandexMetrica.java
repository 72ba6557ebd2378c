// Stand-in for AppMetrica's YandexMetrica: the analytics service; this stand-in sends nothing anywhere.
package com.yandex.metrica;

import android.content.Context;

import com.yandex.metrica.profile.UserProfile;

import java.util.Map;

public class YandexMetrica {
    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void reportEvent(String eventName) {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
    }

    public static void reportError(String message, Throwable error) {
    }

    public static void reportUserProfile(UserProfile profile) {
    }
}
