/*
 * Application class that activates the YandexMetrica analytics SDK at startup, unless debug mode
 * without debug analytics or screenshot mode is on, in which case analytics are never activated.
 */
package com.telvitix.monetal;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class MyApp extends Application {

 @Override
 public void onCreate() {
  super.onCreate();

  if (GV.debugMode && !GV.sentAnalyticsInDebugMode)
      return;
  if (GV.screenshotMode)
      return;

  // Creating an extended library configuration.
  YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
          .build();
  // Initializing the AppMetrica SDK.
  YandexMetrica.activate(getApplicationContext(), config);
 }
}
