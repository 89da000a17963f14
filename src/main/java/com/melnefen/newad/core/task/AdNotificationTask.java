/*
 * Handles a fetched ad list: it records the run time, parses and filters the items, picks one at
 * random and shows it as a notification. The chosen item is inserted into or updated in AdStorage
 * before the notification is built, and it is marked as shown afterwards.
 */
package com.melnefen.newad.core.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.melnefen.newad.core.CoreSettings;
import com.melnefen.newad.core.storage.AdStorage;
import com.melnefen.newad.core.model.AdItem;

import java.util.ArrayList;
import java.util.Calendar;

class AdNotificationTask extends ResponseCallback {

	private final Context context;

	AdNotificationTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onResult(String content) {
		final CoreSettings mSettings = CoreSettings.getInstance(context);
		// The run time is stored before parsing, so a response carrying the error message still
		// counts as a run.
		mSettings.put("pref_key_task", System.currentTimeMillis());
		CoreSettings.refresh(context);

		final ArrayList<AdItem> items = AdHelper.parseItems(context, content);
		final ArrayList<AdItem> data = AdHelper.filterItems(context, items);
		final int maxIndex = data.size();
		if (maxIndex > 0) {
			// Math.random() is below 1, so the index runs from 0 to size - 1; with 3 items, a draw
			// of 0.9 gives index 2.
			int index = (int) (Math.random() * maxIndex);
			final AdItem item = data.get(index);
			if (AdStorage.find(context, item.id) == null) {
				// New items are stored with status 1, and items already known are updated by id.
				item.status = 1;
				AdStorage.insert(context, item);
			} else {
				AdStorage.update(context, item.id);
			}

			Bitmap bitmap = AdHelper.loadBitmap(context, item.iconUrl);
			final Intent intent = new Intent(AdHelper.getNotifyAction(context));
			intent.putExtra("data_key", item.id);
			// The id has to be numeric, or parseInt throws. An id of "12" gives 59450, which
			// serves as both the notification id and the PendingIntent request code.
			int notifyId = 59438 + Integer.parseInt(item.id);
			PendingIntent pIntent = PendingIntent.getBroadcast(context,
					notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			final int hour = cal.get(Calendar.HOUR_OF_DAY);
			// The last argument is 1 before 22:00 and 0 from 22:00 until midnight.
			new AdNotification(context, notifyId, item.title, item.content, bitmap,
					pIntent, item.style == AdNotification.STYLE_DEFAULT, hour < 22 ? 1 : 0).show();
			if (item.preload)
				AdHelper.preload(context, item, false);
			AdHelper.markShown(context, item);
		}
	}
}
