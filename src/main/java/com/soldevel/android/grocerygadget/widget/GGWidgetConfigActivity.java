/*
 * Configuration screen shown when a widget is placed. It selects the first list and renders the
 * widget for the id passed in the launch intent. It then registers that id with the shared
 * GGWidget and returns RESULT_OK with the id.
 */
package com.soldevel.android.grocerygadget.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.soldevel.android.grocerygadget.R;

public class GGWidgetConfigActivity extends Activity
{
	/**
	 * Static, so when the launch intent has no extras, the id left over from an earlier run is
	 * used.
	 */
	private static int mAppWidgetId = 0;
	
	private GGWidget widget_;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
	
		// Set first so that any early finish reports the placement as cancelled.
		setResult(RESULT_CANCELED);
        widget_ = GGWidget.getInstance(this);
        // Must run before createWidget, which needs a valid current list; it throws when no list
        // exists.
        widget_.setStartList();
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
        	mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
            return;
        }
        
        createWidget();
	}

	private void createWidget()
	{
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
       
        widget_.setCurrentListName(views);
        widget_.setWidgetSummary(views);
        // From here on, updateAllWidgets also refreshes this widget.
        widget_.addNewWidgetId(mAppWidgetId);
        widget_.setupActivityLaunch(views);
        widget_.setupServiceLaunch(views);
        
        appWidgetManager.updateAppWidget(mAppWidgetId, views);
        
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
	}
	


}
