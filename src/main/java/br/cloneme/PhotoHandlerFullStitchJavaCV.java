/*
 * Turns a new camera capture and a left-side frame saved earlier into one composite photo. The
 * constructor loads the saved frame, and onPictureTaken then runs two threads. A timer thread
 * advances a progress dialog. A worker thread crops overlapping halves of both frames, calls
 * native stitching, falls back to a mask-based Laplacian blend, mirrors for the front camera,
 * trims the borders, saves a JPEG and counts the shot in preferences. The two threads share the
 * static statusCounter and the dialog, and the worker stops the timer by setting the counter to
 * 100.
 */
package br.cloneme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.calnomex.free.CameraService;
import com.calnomex.free.Constants;
import com.calnomex.free.MakePhotoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHandlerFullStitchJavaCV implements Camera.PictureCallback {
	private MakePhotoActivity makePhotoActivity;
	/**
	 * Left frame decoded in the constructor and rotated in portrait shots; it stays null if no
	 * "leftSide" file could be decoded, and the worker's generic catch then reports the failure.
	 */
	private Bitmap mBitmap1;
	private Bitmap mBitmap2;
	private String filename;
	/**
	 * Static, so one counter is shared by the timer thread, the worker and every instance;
	 * increments happen under the class lock because ++ on a volatile is not atomic.
	 */
	private static volatile int statusCounter = 0;
	ProgressDialog dialog;
	private final Context context;
	private String leftSideFileName;
	private String rightSideFileName;
	/**
	 * Picked by orientation in the worker, then replaced by the path of the scaled mask once
	 * justBlendImages has run.
	 */
	private String maskFileName;
	String message;

	// JNI functions
	public native void StitchImages(String leftSideFileName, String rightSideFileName, String filename);
	/**
	 * Both native calls take temp file paths and are expected to write the result to the path in
	 * filename, which the worker decodes right after.
	 */
	public native void BlendImagesLaplacian(String leftSideFileName, String rightSideFileName, String filename, String maskFileName);

	public PhotoHandlerFullStitchJavaCV(Context context, Bitmap rightSideBitmap, MakePhotoActivity makePhotoActivity) {
		this.context = context;
		this.makePhotoActivity = makePhotoActivity;
		try {
			// BitmapFactory.decodeFile returns null rather than throwing when the file is missing
			// or unreadable, so this catch seldom fires.
			this.mBitmap1 = BitmapFactory.decodeFile(makePhotoActivity.getTempDataDir().getPath() + File.separator
					+ "leftSide");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPictureTaken(final byte[] imageData, final Camera camera) {
		// Reset on every shot because the counter is static and ends each run at 100.
		statusCounter = 0;
		dialog = new ProgressDialog(makePhotoActivity);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(makePhotoActivity.text(R.string.Processing_the_image) + " " + statusCounter + "%");
		dialog.setMax(100);
		dialog.setProgress(statusCounter);
		dialog.show();

		Thread progress = new Thread() {
			public void run() {
				// Stops at 99 (max minus one) so the timer alone never reports completion; at one
				// step per 4 seconds that takes about 396 seconds.
				while (statusCounter < (dialog.getMax() - 1)) {
					try {
						sleep(4000);
						// addProgress and the ends of processing write the counter too
						synchronized (PhotoHandlerFullStitchJavaCV.class) {
							// Re-checked inside the lock because addProgress or the worker may
							// have raised the counter while this thread slept.
							if (statusCounter < dialog.getMax() - 1) {
								statusCounter++;
							}
						}
						dialog.setProgress(statusCounter);
						makePhotoActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (message != null && !message.equals("")) {
									showToastMessage(message);
								}
								dialog.setMessage(makePhotoActivity
										.text(R.string.Processing_the_image)
										+ " "
										+ statusCounter + "%");
							
							}
						});
					

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			
				
				// Add 100% at the end while waiting for the stitch
				statusCounter = 100;
				dialog.setProgress(statusCounter);
				makePhotoActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (message != null && !message.equals("")) {
							showToastMessage(message);
						}
						dialog.setMessage(makePhotoActivity
								.text(R.string.Processing_the_image)
								+ " "
								+ statusCounter + "%");
					}
				});
				
				
			}
		};

		progress.start();

		Thread t = new Thread() {

			public void run() { 
				Bitmap leftSide = null;
				Bitmap rightSide = null;
				Bitmap finalImage = null;
				Bitmap finalImage2 = null;
				Paint photoPaint = new Paint();
				try {
					// Freezes the preview while the frames are processed.
					camera.stopPreview();

					if (imageData != null) {
						mBitmap2 = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
						// saveTempImage recycles the bitmap it saves, so the capture is decoded
						// again from the temp file before use.
						saveTempImage(mBitmap2, "rightSide");
						mBitmap2 = BitmapFactory.decodeFile(makePhotoActivity.getTempDataDir().getPath()
								+ File.separator + "rightSide");
					}
					File pictureFileDir = makePhotoActivity.getDir();
					File tmpFileDir = makePhotoActivity.getTempDataDir();

					// The return inside try still runs the finally block, so the dialog is
					// dismissed and finishShot is called.
					if (!pictureFileDir.exists() && !pictureFileDir.mkdirs() || (!tmpFileDir.exists() && !tmpFileDir.mkdirs())) {
						Log.d("br.doubleme", "Can't create directory to save image.");

						showToastMessage("Can't create directory to save image.");
						return;
					}

					// Add 10% 
					addProgress(10);

					// Second-resolution timestamp, so two shots within the same second share a
					// file name.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					String date = dateFormat.format(new Date());
					String photoFile = "Picture_" + date + ".jpg";
					filename = pictureFileDir.getPath() + File.separator + photoFile;

					// rotate the image bitmaps if the device was at portrait mode
					int newWidth, newHeight;
					int swidth, sheight;
					Rect src1, dst1;
					Rect src2, dst2;
					Matrix mirrorMatrix;
					if(makePhotoActivity.isLandscapeShot() == false){
						// turn bitmaps 90 degrees to the right
						mBitmap1 = makePhotoActivity.rotateBitmap(mBitmap1, 90);
						mBitmap2 = makePhotoActivity.rotateBitmap(mBitmap2, 90);

						// crop bitmaps for stitching
						int ovrflow = Double.valueOf(mBitmap1.getWidth() * Constants.OVERLAP_AREA_PERCENT).intValue();
						newWidth = (mBitmap1.getWidth() / 2) + ovrflow;
						newHeight = mBitmap1.getHeight();

						swidth = mBitmap1.getWidth();
						sheight = mBitmap1.getHeight();
					
						src1 = new Rect(0, 0, newWidth, newHeight);
						dst1 = new Rect(0, 0, newWidth, newHeight);
						
						// Starts ovrflow*2 left of newWidth: with width 1000 and ovrflow 100 it
						// spans 400 to 1000, 600 pixels, matching dst2 exactly; an odd width gives
						// a source one pixel wider, so it is scaled slightly.
						src2 = new Rect(newWidth - (ovrflow * 2), 0, swidth, newHeight);
						dst2 = new Rect(0, 0, newWidth, newHeight);

						maskFileName = makePhotoActivity.getTempDataDir().getPath() + "/" + "maskportrait.raw";
						
						// Matrix to mirror the bitmap of the front camera
						mirrorMatrix = new Matrix();
						// After the 90-degree rotation the mirror flips rows (top to bottom),
						// while the landscape branch flips columns.
						mirrorMatrix.postScale(1, -1);
					}else{
						swidth = mBitmap1.getWidth();
						sheight = mBitmap1.getHeight();
						int ovrflow = Double.valueOf(mBitmap1.getWidth() * Constants.OVERLAP_AREA_PERCENT).intValue();
						newWidth = (mBitmap1.getWidth() / 2) + ovrflow;
						newHeight = mBitmap1.getHeight();

						src1 = new Rect(0, 0, newWidth, newHeight);
						dst1 = new Rect(0, 0, newWidth, newHeight);

						src2 = new Rect(newWidth - (ovrflow * 2), 0, swidth,
								newHeight);
						dst2 = new Rect(0, 0, newWidth, newHeight);

						maskFileName = makePhotoActivity.getTempDataDir().getPath() + "/" + "mask.raw";
						
						// Matrix to mirror the bitmap of the front camera
						mirrorMatrix = new Matrix();
						mirrorMatrix.postScale(-1, 1);
					}

					// Check if we are using the front camera. In this case the right side image should be mirrored
					if(CameraService.CAMERA_IN_USE == Camera.CameraInfo.CAMERA_FACING_FRONT){
						// The capture is mirrored before cropping, so src2 takes its columns from
						// the mirrored frame.
						mBitmap2 = Bitmap.createBitmap(mBitmap2, 0, 0, mBitmap2.getWidth(), mBitmap2.getHeight(), mirrorMatrix, true);
					}

					// Here we cut the bitmaps for stitching
					leftSide = Bitmap.createBitmap(newWidth, newHeight,Bitmap.Config.ARGB_8888);
					rightSide = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
					Canvas c1 = new Canvas(leftSide);
					Canvas c2 = new Canvas(rightSide);

					// Add 20% for cutting images
					addProgress(20); 

					c1.drawBitmap(mBitmap1, src1, dst1, photoPaint);
					c2.drawBitmap(mBitmap2, src2, dst2, photoPaint);

					// Both halves are recycled by these saves; only mBitmap1 and mBitmap2 stay
					// usable for the blend fallback.
					saveTempImage(leftSide, "leftSide");
					saveTempImage(rightSide, "rightSide");
					addProgress(10);

					// paths of the images saved in the temp directory
					leftSideFileName = makePhotoActivity.getTempDataDir().getPath() + "/" + "leftSide";
					rightSideFileName = makePhotoActivity.getTempDataDir().getPath() + "/" + "rightSide";

					// Steps add 10+20+10+40+10 = 90 points on top of the timer's ticks;
					// addProgress skips any step that would reach 100.
					addProgress(40);// add 40% for stitching and blending
					stitchImages(photoFile, photoPaint);
					addProgress(10);
					finalImage = BitmapFactory.decodeFile(filename);
					// A null decode means the native stitch wrote no readable file, so the blend
					// is tried once more here.
					if (finalImage == null) {
						justBlendImages(photoFile, photoPaint);
						finalImage = BitmapFactory.decodeFile(filename);
					}
					// throw exception if final image was not created
					if (finalImage == null) {
						throw new Exception("Stitching error");
					}
					
					// Mirror the final image if the image was generated with the front camera
					if(CameraService.CAMERA_IN_USE == Camera.CameraInfo.CAMERA_FACING_FRONT){
						Matrix m = new Matrix();
						m.postScale(-1, 1);
						// The final image is mirrored horizontally regardless of orientation.
						finalImage = Bitmap.createBitmap(finalImage, 0, 0, finalImage.getWidth(), finalImage.getHeight(), m, true);
					}
					
					makePhotoActivity.setFinalBitmapPath(filename);
                    
					// crop the borders of the final image
					int cropHeight = Double.valueOf(swidth * .075).intValue();
					int cropWidthSmall = cropHeight / 2;
					int cropHeightSmall = cropHeight / 3;
					int cropWidthTiny = cropHeight / 6;
					
					if(makePhotoActivity.isLandscapeShot() == true){
						int fw = finalImage.getWidth();
						int fh = finalImage.getHeight();
						finalImage2 = Bitmap.createBitmap(fw - cropHeight, fh - cropHeightSmall,Bitmap.Config.ARGB_8888);
						Canvas c3 = new Canvas(finalImage2);
						// Source inset by 37 and 12 per side (74 by 24 in total) is drawn into an
						// output 75 by 25 smaller, so it is scaled down by a pixel.
						c3.drawBitmap(finalImage, new Rect(cropWidthSmall, cropWidthTiny, fw - cropWidthSmall, fh - cropWidthTiny),new Rect(0, 0, fw - cropHeight, fh - cropHeightSmall),photoPaint);
					}
					else{
						// Portrait sizes come from the rotated source frame, not from finalImage,
						// so the crop assumes the stitched output has that size.
						int fw = swidth;
						int fh = sheight;
						finalImage2 = Bitmap.createBitmap(fw - cropHeightSmall, fh - cropHeight,Bitmap.Config.ARGB_8888);
						Canvas c3 = new Canvas(finalImage2);
						c3.drawBitmap(finalImage, new Rect(cropWidthTiny, cropWidthSmall, fw - cropWidthTiny, fh - cropWidthSmall), new Rect(0,0, fw - cropHeightSmall, fh - cropHeight), photoPaint);
					}
					
					// The path is built from getDir() and photoFile the same way as filename;
					// saveImage also recycles finalImage2.
					saveImage(finalImage2, photoFile);
					
				   SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
				   // Per-device count of completed shots; commit writes synchronously on this
				   // worker thread.
				   int numberOfShots = sharedPreferences.getInt("NUMBER_OF_SHOTS_FREE_VERSIONS", 0);
				   numberOfShots++;
				   SharedPreferences.Editor editor = sharedPreferences.edit();
				   editor.putInt("NUMBER_OF_SHOTS_FREE_VERSIONS",numberOfShots);
				   editor.commit();

					statusCounter = 100;
					dialog.setProgress(statusCounter);
					makePhotoActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (message != null && !message.equals("")) {
								showToastMessage(message);
							}
							dialog.setMessage(makePhotoActivity
									.text(R.string.Processing_the_image)
									+ " "
									+ statusCounter + "%");
							
						}
					});
				
					// Holds the 100% state on screen for half a second before finally dismisses
					// the dialog.
					Thread.sleep(500);
				} catch (UnsatisfiedLinkError e) {
					makePhotoActivity.setFinalBitmapPath(null);
					showToastMessage("Image could not be processed. " + "\n"
							+ "Please, try a different scene.");
					Log.e("br.doubleme",e.getMessage() + " " + e.getStackTrace());
				} catch (IOException e) {
					makePhotoActivity.setFinalBitmapPath(null);
					Log.d("br.doubleme", "File" + filename + "not saved: " + e.getMessage());
					showToastMessage("Image could not be saved. " + "\n"
							+ " Please, check your storage device");
				} catch (Exception e) {
					makePhotoActivity.setFinalBitmapPath(null);
					showToastMessage("Image could not be processed. " + "\n"
							+ "Please, try a different scene.");
					Log.e("br.doubleme",e.getMessage() + " " + e.getStackTrace());
				}finally{
					// This always runs. Bitmaps are freed, the gallery is updated and the dialog
					// is closed whatever the outcome, and finishShot runs on the UI thread.
					// The counter at 100 ends the progress thread.
					statusCounter = 100;
					recycleBitmaps(leftSide,rightSide,finalImage,finalImage2);

					makePhotoActivity.addPictureToGalery();
					dialog.dismiss();

				    makePhotoActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(message!=null && !message.equals(""))
							{
							  showToastMessage(message);
							}
							makePhotoActivity.finishShot();
						}
					});
				}

			}

			// Accepts nulls so the variables of steps that never ran can be passed as they are.
			private void recycleBitmaps(Bitmap ...bitmaps){
				if(bitmaps != null){
					for(Bitmap b: bitmaps){
						if(b != null){
							b.recycle();
						}
					}
				}
			}
			
			// A step that would reach or pass max is dropped whole, not clamped: at 95, adding 10
			// gives 105, so nothing changes.
			private void addProgress(int i) {
				synchronized (PhotoHandlerFullStitchJavaCV.class) {
				int value = statusCounter + i;
				
				if(value < dialog.getMax()){
				statusCounter = value;
				dialog.setProgress(statusCounter);
				makePhotoActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (message != null && !message.equals("")) {
							showToastMessage(message);
						}
						dialog.setMessage(makePhotoActivity
								.text(R.string.Processing_the_image)
								+ " "
								+ value
								+ "%");

					}
				});
				}
				}
			}

			// Any failure of the native stitch, including a missing library, switches to the blend
			// instead of aborting.
			private void stitchImages(String photoFile,Paint photoPaint) throws Exception {
				try {
					StitchImages(leftSideFileName, rightSideFileName, filename);
				} catch (UnsatisfiedLinkError ex1) {
					justBlendImages(photoFile, photoPaint);
				} catch (Exception e) {
					justBlendImages(photoFile, photoPaint);
				}

			}

			// Overwrites the temp halves with the full frames and recycles mBitmap1 and mBitmap2
			// through saveTempImage.
			private void justBlendImages(String photoFile,Paint photoPaint) throws Exception {
				Bitmap maskTemp = null;
				
				saveTempImage(mBitmap1, "leftSide");
				saveTempImage(mBitmap2, "rightSide");

				// Blend images with the mask file scaled to the size of the bitmaps
				maskTemp = BitmapFactory.decodeFile(maskFileName);
				// The mask is stretched to the left frame's size without filtering.
				maskTemp = Bitmap.createScaledBitmap(maskTemp, mBitmap1.getWidth(),mBitmap1.getHeight(), false);
				// Written as JPEG like every temp image, despite the .raw name.
				saveTempImage(maskTemp, "maskTemp.raw");//Saving temporary mask file
				maskTemp.recycle();
				// From here on maskFileName points at the scaled mask, so a second call reads that
				// file instead of the original.
				maskFileName = makePhotoActivity.getTempDataDir().getPath() + File.separator + "maskTemp.raw";
				BlendImagesLaplacian(leftSideFileName, rightSideFileName, filename, maskFileName);

			}

		};

		t.start();
	}

	/**
	 * Compresses at JPEG quality 85 into memory first and recycles the bitmap, so callers must not
	 * use it afterwards.
	 */
	public void saveImage(Bitmap finalImage2, String photoFile) throws IOException {
		File pictureFile = new File(makePhotoActivity.getDir().getPath() + File.separator + photoFile);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		finalImage2.compress(Bitmap.CompressFormat.JPEG, 85, bos);
		finalImage2.recycle();

		byte[] bitmapdata = bos.toByteArray();

		FileOutputStream fos = new FileOutputStream(pictureFile);
		try {
			fos.write(bitmapdata);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Same as saveImage but into the temp directory; the argument is recycled too.
	 */
	public void saveTempImage(Bitmap finalImage2, String photoFile) throws Exception {
		File pictureFile = new File(makePhotoActivity.getTempDataDir().getPath() + File.separator + photoFile);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		finalImage2.compress(Bitmap.CompressFormat.JPEG, 85, bos);
		finalImage2.recycle();

		byte[] bitmapdata = bos.toByteArray();

		FileOutputStream fos = new FileOutputStream(pictureFile);
		try {
			fos.write(bitmapdata);
		} finally {
			fos.close();
		}
	}

	/**
	 * Posted to the UI thread because both background threads call it and a Toast must be shown
	 * from the main thread.
	 */
	private void showToastMessage(final String message) {
		makePhotoActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context,message, Toast.LENGTH_LONG).show();
			}
		});
	}

}
