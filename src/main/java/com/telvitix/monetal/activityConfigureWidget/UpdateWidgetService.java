package com.telvitix.monetal.activityConfigureWidget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

/**
 * IntentService handles one intent at a time on a worker thread.
 */
public class UpdateWidgetService extends IntentService {

    public UpdateWidgetService() {
        super("UpdateWidgetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Intents without a valid widget id are ignored. Otherwise the widget is drawn whole for
        // its account, and a NullPointerException is swallowed.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            try {
                WidgetAccount.updateAppWidget(this, appWidgetManager, widgetId);
            } catch (NullPointerException ignored) {
            }
        }
    }
}
