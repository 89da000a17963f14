package com.melnefen.newad.core.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melnefen.newad.core.model.AdItem;
import com.melnefen.newad.core.storage.AdStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the ad tasks: the network state, the feed, the items already shown and the icons.
 */
class AdHelper {

	static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// There is no active network info when no network is up.
		return info != null && info.isConnected();
	}

	/**
	 * The feed is a JSON array of objects keyed as AdItem's fields. An error, an empty or a bad body
	 * gives an empty list.
	 */
	static ArrayList<AdItem> parseItems(Context context, String content) {
		ArrayList<AdItem> items = new ArrayList<AdItem>();
		try {
			// A body that is not a JSON array, such as an error text, throws here.
			JSONArray array = new JSONArray(content);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				AdItem item = new AdItem();
				// id is required: an object without one throws, and the whole list is then
				// cleared.
				item.id = object.getString("id");
				// Missing optional fields default to "", 0 or false.
				item.title = object.optString("title");
				item.content = object.optString("content");
				item.iconUrl = object.optString("iconUrl");
				item.style = object.optInt("style");
				item.preload = object.optBoolean("preload");
				item.status = object.optInt("status");
				items.add(item);
			}
		} catch (JSONException e) {
			// Items parsed before the bad entry are dropped too, so a feed is used whole or not at
			// all.
			items.clear();
		}
		return items;
	}

	/** Leaves out the items that markShown recorded. */
	static ArrayList<AdItem> filterItems(Context context, ArrayList<AdItem> items) {
		ArrayList<AdItem> data = new ArrayList<AdItem>();
		for (AdItem item : items) {
			// Opens the database once for each item.
			AdItem stored = AdStorage.find(context, item.id);
			// Items never stored pass, and so do stored items with any status but STATUS_SHOWN.
			if (stored == null || stored.status != AdStorage.STATUS_SHOWN) {
				data.add(item);
			}
		}
		return data;
	}

	static void markShown(Context context, AdItem item) {
		AdStorage.setStatus(context, item.id, AdStorage.STATUS_SHOWN);
	}

	static String getNotifyAction(Context context) {
		return context.getPackageName() + ".action.AD_NOTIFY";
	}

	/** The icon from the cache that preload fills, else from the network; null when neither has it. */
	static Bitmap loadBitmap(Context context, String url) {
		File file = cacheFile(context, url);
		if (file.exists()) {
			// A cached file that does not decode gives null without a fallback to the network.
			return BitmapFactory.decodeFile(file.getPath());
		}
		byte[] data = fetch(url);
		// A download made here is not written to the cache.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** Fetches the item's icon into the cache; again only when force is set. */
	static void preload(Context context, AdItem item, boolean force) {
		File file = cacheFile(context, item.iconUrl);
		if (file.exists() && !force) {
			return;
		}
		byte[] data = fetch(item.iconUrl);
		if (data == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (Exception e) {
			// The partial file is removed so that loadBitmap does not find a broken cache entry.
			file.delete();
		}
	}

	private static File cacheFile(Context context, String url) {
		// The name comes from the URL's hash, so items sharing an icon URL share one file. A null
		// url throws here.
		return new File(context.getCacheDir(), "ad_icon_" + Integer.toHexString(url.hashCode()));
	}

	private static byte[] fetch(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// Only status 200 gives data; any other status or any exception gives null.
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toByteArray(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Every fetch builds its own client, so each one is shut down here.
			client.getConnectionManager().shutdown();
		}
		return null;
	}
}
