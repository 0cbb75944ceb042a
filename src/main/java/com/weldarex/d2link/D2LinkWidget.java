package com.weldarex.d2link;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget. D2LinkService builds and pushes its views; an update starts the service and
 * shows the views it has built already.
 */
public class D2LinkWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, D2LinkService.class));
		if (D2LinkService.updateViews != null) {
			appWidgetManager.updateAppWidget(appWidgetIds, D2LinkService.updateViews);
		}
	}
}
