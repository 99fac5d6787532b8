package com.soldevel.android.grocerygadget.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The home-screen widget. GGWidget builds and updates its views.
 */
public class GroceryGadgetWidgetProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// GGWidget keeps its context, so it gets the application's and not the receiver's.
		GGWidget widget = GGWidget.getInstance(context.getApplicationContext());
		for (int i = 0; i < appWidgetIds.length; i++)
		{
			widget.updateWidget(appWidgetIds[i]);
		}
	}
}
