/*
 * Builds the home-screen widget as RemoteViews: it chooses a wide or normal layout from the
 * reported size, sizes eight tappable slots to a shared diameter, links each slot to an activity
 * and sets theme or stored art images. The lifecycle callbacks schedule the art and weather jobs
 * while instances exist and ask them to cancel when the provider is disabled; updateAll lets the
 * weather job redraw every instance.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

public final class FrontWidget extends AppWidgetProvider {
	/**
	 * Indexed by slot number; build uses the same index for ThemeClient.IDS and for the slot extra
	 * in each intent.
	 */
	static final int[] VIEWS = {
		R.id.front_ai, R.id.front_markets, R.id.front_docs, R.id.front_settings,
		R.id.front_bank, R.id.front_media, R.id.front_phone, R.id.front_google,
		R.id.front_portrait1, R.id.front_portrait2, R.id.front_portrait3,
		R.id.front_portrait4
	};

	static Class<? extends Activity> activityForSlot(int slot) {
		return slot == 7 ? FrontChromeActivity.class : FrontFolderActivity.class;
	}

	static boolean valid(Context context, int widgetId) {
		// The dashboard's fixed id is accepted without asking AppWidgetManager; any other id must
		// have provider info naming this provider, so ids of removed widgets or other providers
		// are rejected.
		if (widgetId == FullscreenDashboard.DASHBOARD_ID) return true;
		AppWidgetProviderInfo info = context.getSystemService(AppWidgetManager.class)
			.getAppWidgetInfo(widgetId);
		return info != null && new ComponentName(context, FrontWidget.class)
			.equals(info.provider);
	}

	static void updateAll(Context context) {
		AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
		// A new provider instance is enough because onUpdate keeps no instance state; with no
		// placed widgets the array is empty, so nothing is scheduled or drawn.
		new FrontWidget().onUpdate(context, manager, manager.getAppWidgetIds(
			new ComponentName(context, FrontWidget.class)));
	}

	@Override
	public void onEnabled(Context context) {
		FrontArtJob.schedule(context);
		FrontArtJob.refresh(context);
		FrontWeatherJob.ensure(context);
	}

	@Override
	public void onDisabled(Context context) {
		FrontArtJob.cancel(context);
		FrontWeatherJob.cancel(context);
	}

	@Override
	public void onDeleted(Context context, int[] widgetIds) {
		for (int widgetId : widgetIds) FrontApps.delete(context, widgetId);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
		// Jobs are scheduled only when there is at least one widget to serve.
		if (widgetIds.length > 0) {
			FrontArtJob.schedule(context);
			FrontWeatherJob.ensure(context);
		}
		for (int widgetId : widgetIds)
			render(context, manager, widgetId, manager.getAppWidgetOptions(widgetId));
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
		int widgetId, Bundle options) {
		render(context, manager, widgetId, options);
	}

	static void render(Context context, AppWidgetManager manager, int widgetId, Bundle options) {
		manager.updateAppWidget(widgetId, build(context, widgetId, options));
	}

	static RemoteViews build(Context context, int widgetId, Bundle options) {
		FrontSeed.ensure(context, widgetId);
		int width = SharedGeometry.width(context, options);
		int height = SharedGeometry.height(context, options);
		RemoteViews views = new RemoteViews(context.getPackageName(),
			SharedGeometry.wide(width, height) ? R.layout.front_widget_wide : R.layout.front_widget);
		float diameter = SharedGeometry.diameter(width, height, 4, 56);
		ThemeSpheres.cell(width, height, 4);
		SharedHeader.render(context, views, widgetId, width, height);
		ThemeStore.Skin skin = ThemeStore.load(context);
		skin.surfaces(views, width, height);
		for (int i = 0; i < 8; i++) {
			Intent intent = new Intent(context, activityForSlot(i))
				.setData(Uri.parse("frontpage://widget/" + widgetId + "/" + i))
				.putExtra("widget", widgetId)
				.putExtra("slot", i);
			PendingIntent action = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			HalloweenClicks.bind(views, VIEWS[i], action);
			if (i < 8) {
				ColorSpheres.bind(views, VIEWS[i], i);
				views.setViewLayoutWidth(VIEWS[i], diameter,
					TypedValue.COMPLEX_UNIT_DIP);
				ThemeSpheres.backingWidth(context, views, VIEWS[i], diameter);
				views.setViewLayoutHeight(VIEWS[i], diameter,
					TypedValue.COMPLEX_UNIT_DIP);
				ThemeSpheres.fillCell(context, views, VIEWS[i]);
			}
			if (i < 8)
				ThemeSpheres.apply(context, views, VIEWS[i]);
			if (i >= 8 || skin.seasonal) {
				Bitmap bitmap = skin.image(ThemeClient.IDS[i]) != null
					? skin.image(ThemeClient.IDS[i]) : FrontArtStore.image(context, i);
				if (bitmap != null) {
					// Bitmaps wider than 318 pixels are resized to 318 by 318 before they are sent
					// through RemoteViews.
					if (bitmap.getWidth() > 318)
						bitmap = Bitmap.createScaledBitmap(bitmap, 318, 318, true);
					views.setImageViewBitmap(VIEWS[i], bitmap);
				}
			}
		}
		AgentDock.bind(context, views, width, widgetId);
		return views;
	}
}
