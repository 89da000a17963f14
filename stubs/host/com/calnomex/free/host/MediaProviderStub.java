package com.calnomex.free.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: runs and
 * tests register it with Robolectric.setupContentProvider. It answers the media scanner's
 * "scan_file" call with a content Uri for the file, one id per file scanned.
 */
public class MediaProviderStub extends ContentProvider {

	private final List<String> scanned = new ArrayList<String>();

	/** The paths scanned so far, in the order of their ids. */
	public List<String> getScanned() {
		return scanned;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		if (!scanned.contains(arg)) {
			scanned.add(arg);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned.indexOf(arg) + 1));
		return out;
	}

	/**
	 * Gives null here, unlike Android's media provider, which answers a query with a cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
