package com.calnomex.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

/**
 * Shows a loading message while the media scanner adds a picture, then opens the picture in the
 * gallery.
 */
public class MediaGalleryTools implements MediaScannerConnectionClient {

	private final Activity activity;
	private final String filePath;
	private final String loadingMessage;
	private MediaScannerConnection mConnection;
	private ProgressDialog dialog;

	public MediaGalleryTools(Activity activity, String filePath, String loadingMessage) {
		this.activity = activity;
		this.filePath = filePath;
		this.loadingMessage = loadingMessage;
	}

	public void startScan() {
		dialog = ProgressDialog.show(activity, Constants.APP_NAME, loadingMessage, true);
		mConnection = new MediaScannerConnection(activity, this);
		// connect() returns before the connection is up, so the scan is started from
		// onMediaScannerConnected rather than here.
		mConnection.connect();
	}

	public void onMediaScannerConnected() {
		mConnection.scanFile(filePath, Constants.JPEG_DATA_TYPE);
	}

	/**
	 * Called on the scanner's thread, so the gallery is opened on the UI thread.
	 */
	public void onScanCompleted(String path, final Uri uri) {
		// The connection serves this one file, so it is closed as soon as that file's scan ends.
		mConnection.disconnect();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
				// A null uri means the scanner did not add the file: the dialog still closes, but
				// no gallery opens.
				if (uri != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, Constants.JPEG_DATA_TYPE);
					activity.startActivity(intent);
				}
			}
		});
	}
}
