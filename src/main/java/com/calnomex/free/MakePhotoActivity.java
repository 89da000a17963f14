/*
 * Runs a two-shot capture screen: the first picture fills one half of the preview as a translucent
 * overlay, and the second picture is handed with the first to a stitching handler. A shutter press
 * goes to takeFirstShot, then autofocus, then firstShotCallBack, which draws the overlay, saves
 * the full first frame to the Temp directory and restarts the preview. The next press (or the
 * self-timer task) goes to takeSecondShot, then autofocus, then PhotoHandlerFullStitchJavaCV, and
 * finishShot restores the controls once a result path is set. The field shotCount tracks where the
 * pair stands, the camera is reached only through the static CameraService, and user choices
 * persist in default SharedPreferences. A free-shot counter is kept in a file on external storage
 * and mirrored in preferences; at the limit an expired-marker file is created and the purchase
 * dialog may appear.
 */
package com.calnomex.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.cloneme.PhotoHandlerFullStitchJavaCV;
import br.cloneme.R;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnomex.free.billing.IabHelper;
import com.calnomex.free.billing.IabResult;
import com.calnomex.free.billing.Inventory;
import com.calnomex.free.billing.Purchase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.OpenCVLoader;

public class MakePhotoActivity extends Activity {

	/**
	 * Limit of free shots, forced to 21 on every onCreate path, saved under
	 * NUMBER_OF_SHOTS_ALLOWED_FREE_VERSIONS and compared with freeVersionShotCounter in onResume
	 * and the inventory listener.
	 */
	public static int NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS;
	/**
	 * Static trial flag, reset to false on each onCreate and changed by the inventory listener and
	 * by a successful purchase result; checkBuyApp shows its dialog only while it is true.
	 */
	public static boolean TRIAL_VERSION;
	/**
	 * 0 means the next capture is a first shot, 1 means the first half is held and the next press
	 * takes the second shot; takeSecondShot sets it back to 0 before the picture arrives.
	 */
	private int shotCount = 0;	
	
	/**
	 * Index of the flash mode: 0 off, 1 on, 2 auto, stored as FLASH_MODE; setupFlash treats any
	 * other value as off.
	 */
	private int flashButtonCount = 0;
	/**
	 * Toggles between 0 and 1 and is passed to CameraService.changeCameraFacing; onResume sets it
	 * to 1 when the front camera is already in use so the next toggle goes back to 0.
	 */
	private int cameraFacingCount = 0;
	/**
	 * Self-timer index 0, 1 or 2 stored as SELF_TIMER; setupSelfTimer turns it into the delay in
	 * selfTimerShotCount (0, 5000 or 10000 ms).
	 */
	private int selfTimerButtonCount = 0;
	private int selfTimerShotCount = 0;
	/**
	 * Shots used in the free version, read from the shot control file in onCreate and onResume.
	 */
	private int freeVersionShotCounter = 0;

	private ImageButton shutterButton;
	private ImageButton galleryButton;
	private ImageButton flashControlButton;
	private ImageButton cameraFacingButton;
	private ImageButton selfTimerButton;
	private ImageButton preferencesButton;	
	/**
	 * In portrait, setupFrames swaps these two fields, so this field then points at the view whose
	 * id is rightFrameView.
	 */
	private ImageView leftFrameImageView;
	private ImageView rightFrameImageView;
	private ImageView spotView;
	private TextView tipView;
	/**
	 * Assigned only in FirstShotAsyncTask.onPreExecute, so it stays null until the first timed
	 * shot; onPause checks for null before clearing it.
	 */
	private TextView selfTimerCounterText;
	private SharedPreferences preferences;
	
	private Bitmap flashControlBitmapOff;
	private Bitmap flashControlBitmapOn;
	private Bitmap flashControlBitmapAuto;
	private Bitmap camerafacingBitmap;
	private Bitmap noSelfTimerBitmap;
	private Bitmap selfTimerBitmap5;
	private Bitmap selfTimerBitmap10;
	private Bitmap spotFocusBitmap;
	private Bitmap preferencesBitmap;
	private Bitmap flashInUse;
	private Bitmap selftimerInUse ;
	private Bitmap cameraFacingInUse ;
	private Bitmap orientationBitmap;
	private Bitmap thumbnailInUse;
	/**
	 * Holds the decoded first picture while firstShotCallBack crops and saves it;
	 * SecondShotAutoFocusCallback passes this field to the stitching handler.
	 */
	private Bitmap mBitmap;
	
	private RelativeLayout container;
	
    /**
     * Set once by the static initializer; onCreate shows a critical alert when it is false.
     */
    private static boolean isLibraryLoaded = false; 
	/**
	 * Every tip toast is added here so cleanTipMessages can hide all of them; entries are never
	 * removed.
	 */
	private List<Toast> tipMessages;
	private CameraPreview mPreview;
	/**
	 * Holds only the most recently started tip timer; each showLongToast call replaces it.
	 */
	private CountDownTimer countDownTimer;
	private boolean shotStarted;
	/**
	 * "ACTIVE" after onResume and "PAUSED" after onPause; the countdown loop and both timer tasks
	 * read it to stop early.
	 */
	private String systemStatus;
	/**
	 * Path of the finished result; finishShot opens the gallery only when this is non-null.
	 */
	private String finalBitmapPath;
	private String newOrientation;
	private boolean backButtonEnabled;
	/**
	 * Once true, onResume skips rebuilding the preview and controls, leaving the activity to the
	 * alert or restart dialog.
	 */
	private boolean fataError;
	/**
	 * Orientation captured when the first shot is taken, so a preference change between the two
	 * shots does not change what isPortraitShot reports.
	 */
	private boolean portraitShot;
	private int numberOfShotsBySession;

	// Billing
	private IabHelper mHelper;
	/**
	 * Built once in checkBuyApp and reused, so repeated checks show one dialog instead of stacking
	 * new ones; purchase and inventory callbacks dismiss it.
	 */
	private AlertDialog trialVersionAlert;
	
	static{
		if (!OpenCVLoader.initDebug()) {
		    isLibraryLoaded = false;
		} else {
		    System.loadLibrary("stitcher_module");
		    isLibraryLoaded = true;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is turned into a critical alert; the finally block releases
		// the camera on every path, including success, and onResume creates a new preview
		// afterwards.
		try{
			super.onCreate(savedInstanceState);
	        // The window feature has to be requested before setContentView, or the platform
	        // throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);         
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setFormat(PixelFormat.RGBA_8888);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
			setContentView(R.layout.main);
			
			//Check app compatibility
			if(!isLibraryLoaded){
				finishAppWithCriticalAlert("Twin Me!", "This app is not compatible with your device "); 
			}
			
			// Check if SDCard is present
			boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			if(!isSDPresent){
				finishAppWithCriticalAlert("Twin Me!", getResources().getString(R.string.Could_not_find_the_SD_card_Please_check_your_device)); 
			}
			
			// Preferences must be loaded before the trial checks and the button setup, all of
			// which read them.
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			tipMessages = new ArrayList<Toast>();
			
			// Check if a camera is present
			if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
				Toast.makeText(this, text(R.string.No_camera_on_this_device), Toast.LENGTH_LONG).show();
			}

			// The trial flag starts false on every launch; only the inventory listener or a
			// purchase result changes it afterwards.
			TRIAL_VERSION = false;
			NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS = preferences.getInt("NUMBER_OF_SHOTS_ALLOWED_FREE_VERSIONS", -1);
			// Every path ends with a limit of 21 free shots
			if (neverShooted() && preferences.getBoolean("isFirstTime", true) && NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS == -1) {
				NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS = 21;
			} else if(NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS != 21){
				NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS = 21;
			}
			// The file count survives cleared preferences; it is written back to preferences along
			// with the limit so both stores agree.
			freeVersionShotCounter = getShotCountingFromFile();
			// Update the shared preferences
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("NUMBER_OF_SHOTS_ALLOWED_FREE_VERSIONS", NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS);
			editor.putInt("NUMBER_OF_SHOTS_FREE_VERSIONS", freeVersionShotCounter);	
			// After the first run isFirstTime is false, so the first branch above can match only
			// once.
			editor.putBoolean("isFirstTime", false);
			editor.commit();

			setBackButtonEnabled(true);
			
			// CameraPreview supplies the preview and picture sizes that frames, overlay crops and
			// layout sizing all depend on, so it is created before setLayoutParameters and
			// resetFrames.
			mPreview = new CameraPreview(this, getWindow());
			if(!preferences.getString("resolution","0").equals(0)){
				mPreview.setSelectedSize(preferences.getString("resolution","0"));
			}
			// setLayoutParameters resizes the preview and the frame container to the preview size,
			// but only when the preview view is already shown.
			FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);      
			preview.addView(mPreview);
			setLayoutParameters();
			
			//copy the mask resources to the temp data dir
			try {
				// Both masks are copied only when the destination file is missing; an IO failure
				// here ends the app through a critical alert.
				copyMaskToSD(getResources().openRawResource(R.raw.mask), "mask.raw");
				copyMaskToSD(getResources().openRawResource(R.raw.maskportrait), "maskportrait.raw");
			} catch (Exception e1) {
				finishAppWithCriticalAlert("Twin Me!", getResources().getString(R.string.Could_not_acess_SD_Card_please_check_your_device__If_persists_try_to_restart_it)); 
			}
			shutterButton = (ImageButton) findViewById(R.id.shutter);
			galleryButton = (ImageButton) findViewById(R.id.gallery);
			flashControlButton = (ImageButton) findViewById(R.id.flash);
			cameraFacingButton = (ImageButton) findViewById(R.id.cameraFacing);
			selfTimerButton = (ImageButton) findViewById(R.id.selfTimer);
			preferencesButton = (ImageButton) findViewById(R.id.preferences);
			
			// resetFrames needs mPreview and preferences set; setupOrientation runs after the
			// button setups because it reads the button bitmaps they create.
			resetFrames();
			setupShutterButton();
			setupGalleryButton();
			setupFlashButton();
			setupCameraFacingButton();
			setupSelfTimerButton();
			setupPreferencesButton();
			setupOrientation();	
			
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearContainer);
			linearLayout.setOrientation(2);
			
		} catch (RuntimeException e){
			fataError = true;
			// The camera-service connection message gets its own alert text; any other runtime
			// failure gets the generic one.
			if(e!=null && e.getMessage() != null && e.getMessage().contains("Fail to connect to camera service")){
				finishAppWithCriticalAlert("Twin Me!", getResources().getString(R.string.Could_not_access_the_camera_please_try_to_restart_your_device)); 
			} else {
				finishAppWithCriticalAlert("Twin Me!", getResources().getString(R.string.unexpected_error));
			}
		} catch (Exception e){
			fataError = true;
			finishAppWithCriticalAlert("Twin Me!", getResources().getString(R.string.unexpected_error));
		} finally {
			// Releases the camera on every path; onResume opens it again through a new
			// CameraPreview.
			CameraService.destroy();
		}
	}

	/**
	 * True only when the preference key is absent, which getInt reports as the -1 default.
	 */
	private boolean neverShooted() {
		int numberOfShotsFreeVersion = preferences.getInt("NUMBER_OF_SHOTS_FREE_VERSIONS", -1);
		return numberOfShotsFreeVersion == -1;
	}

	public String text(int resourceId) {
		return getResources().getText(resourceId).toString();
	}

	/**
	 * Applies the orientation preference only between pairs (shotCount 0), so frames and icons are
	 * not reshaped while a first half is held. Landscape reapplies the current icons to the
	 * visible buttons; portrait rotates the shutter icon by -90 degrees and switches the button
	 * strip to vertical.
	 */
	private void setupOrientation() {
		newOrientation = preferences.getString("orientation", "landscape");
		if(shotCount == 0){
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearContainer);
			if(isLandscapeDeviceOrientation()){
				shutterButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_camera));
				if(flashControlButton.getVisibility() == Button.VISIBLE){
					flashControlButton.setImageBitmap(flashInUse);
				} 
				if(galleryButton.getVisibility() == Button.VISIBLE){
					galleryButton.setImageBitmap(thumbnailInUse);
				}
				if(cameraFacingButton.getVisibility() == Button.VISIBLE){
					cameraFacingButton.setImageBitmap(cameraFacingInUse);
				}
				if(selfTimerButton.getVisibility() == Button.VISIBLE){
					selfTimerButton.setImageBitmap(selftimerInUse);
				}
				if(preferencesButton.getVisibility() == Button.VISIBLE){
					preferencesButton.setImageBitmap(preferencesBitmap);
				}
				
				linearLayout.setOrientation(2);
				resetFrames();
			} else if(isPortraitDeviceOrientation()){		
				shutterButton.setImageBitmap(rotateBitmap(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_camera), -90));
				flashControlButton.getVisibility();
				galleryButton.getVisibility();
				cameraFacingButton.getVisibility();
				selfTimerButton.getVisibility();
				preferencesButton.getVisibility();
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				resetFrames();
			}
		} 
	}

	/**
	 * The matrix maps each colour channel c to 255 - c and keeps alpha; for example a red value of
	 * 200 becomes 55. The input is copied into a mutable ARGB_8888 bitmap, and the copy is drawn
	 * onto itself through the filter, so the argument is left unchanged.
	 */
	public Bitmap ConvertToNegative(Bitmap sampleBitmap) {

        float[] colorTransform = {
                -1, 0, 0, 0,255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0,1, 0 };

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.set(colorTransform);

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
                colorMatrix);
        Bitmap rBitmap = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();

        paint.setColorFilter(colorFilter);

        Canvas myCanvas = new Canvas(rBitmap);
        myCanvas.drawBitmap(rBitmap, 0, 0, paint);
        return rBitmap;
    }
	
	/**
	 * Builds a centred toast from the custom layout and delays it: each one-second tick cancels it
	 * and onFinish shows it, so it appears after about miliseconds (right away for 0). Calls made
	 * together run their timers side by side, so tips with equal delays show at the same time.
	 */
	private void showLongToast(String message, int miliseconds) {
		final Toast message1;
		LayoutInflater inflater = getLayoutInflater();
		View layout=inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
		LinearLayout layout1=(LinearLayout)layout;
		
		TextView text=(TextView)layout1.findViewById(R.id.text);
		text.setText(message);
		
		message1 = Toast.makeText(this,message,Toast.LENGTH_LONG);
		tipMessages.add(message1);
		message1.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER,0,0);
		message1.setView(layout1);
		countDownTimer = new CountDownTimer(miliseconds, 1000)
		{
		   public void onTick(long millisUntilFinished) {message1.cancel();}
		   public void onFinish() {message1.show();}
		};
		countDownTimer.start();
	}
	
	/**
	 * Same steps as showLongToast; the toast is added to tipMessages and its timer replaces
	 * countDownTimer.
	 */
	private void showInitialMessage(String message, int miliseconds) {
		final Toast message1;
		LayoutInflater inflater = getLayoutInflater();
		View layout=inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
		LinearLayout layout1=(LinearLayout)layout;
		
		TextView text=(TextView)layout1.findViewById(R.id.text);
		text.setText(message);
		
		message1 = Toast.makeText(this,message,Toast.LENGTH_LONG);
		tipMessages.add(message1);
		message1.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER,0,0);
		message1.setView(layout1);
		countDownTimer = new CountDownTimer(miliseconds, 1000)
		{
		   public void onTick(long millisUntilFinished) {message1.cancel();}
		   public void onFinish() {message1.show();}
		};
		countDownTimer.start();
	}

	/**
	 * Three modes exist, so a click re-reads the stored index and cycles 0 to 1 to 2 and back to
	 * 0; for example a stored 2 equals size - 1 and wraps to 0. setupSelfTimer applies and stores
	 * the new index.
	 */
	private void setupSelfTimerButton() {
		
	final SparseArray<Bitmap> selfTimerModeBitmapMap = new SparseArray<Bitmap>();
		
		noSelfTimerBitmap = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.noselftimer));
		selfTimerBitmap5 = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.selftimer5));
		selfTimerBitmap10 = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.selftimer10));

		selfTimerModeBitmapMap.put(0, noSelfTimerBitmap );
		selfTimerModeBitmapMap.put(1, selfTimerBitmap5);
		selfTimerModeBitmapMap.put(2, selfTimerBitmap10);
		
		selfTimerButtonCount = preferences.getInt("SELF_TIMER",0);
		setupSelfTimer();
		selfTimerButton.setVisibility(Button.VISIBLE);
		selfTimerButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				selfTimerButtonCount = preferences.getInt("SELF_TIMER",0);
				if(selfTimerButtonCount == selfTimerModeBitmapMap.size() - 1) {
					selfTimerButtonCount = 0;
				} else {
					selfTimerButtonCount++;
				}		
				setupSelfTimer();
			}
		});
	}

	/**
	 * Sends each camera resolution as an extra named camera_resolutions#j with a value such as
	 * 1280x720, plus listSize for the count. The camera is released before PreferencesActivity
	 * starts; onResume builds a new preview on return.
	 */
	private void setupPreferencesButton() {

		preferencesBitmap = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.gear));
		preferencesButton.setImageBitmap(preferencesBitmap);
		preferencesButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				//pass all camera resolutions to PreferencesActivity
				Intent i = new Intent(getApplicationContext(),PreferencesActivity.class);
				for (int j = 0; j < mPreview.getCameraResolutions().size();  j++) {
					i.putExtra("camera_resolutions#"+j, mPreview.getCameraResolutions().get(j).width+"x"+mPreview.getCameraResolutions().get(j).height);
				}
				i.putExtra("listSize", mPreview.getCameraResolutions().size());
				CameraService.destroy();
				startActivity(i);
			}
		});
	}

	/**
	 * The cycle length depends on the camera: with auto supported the map has three entries (0, 1,
	 * 2, 0), without it two (0, 1, 0). The button is hidden when hasFlashControls is false.
	 */
	private void setupFlashButton() {
		if (hasFlashControls()) {
			
			// Safe to read parameters here only because hasFlashControls returned true, which
			// needs a non-null camera.
			Camera.Parameters param = CameraService.getInstance().getParameters();	
			List<String> supportedFlashModes = param.getSupportedFlashModes();
			final SparseArray<Bitmap> flashModeBitmapMap = new SparseArray<Bitmap>();
			
			flashControlBitmapOff = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.noflash));
			flashControlBitmapOn = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.flashon));
			flashControlBitmapAuto = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.flashauto));
			
			flashModeBitmapMap.put(0, flashControlBitmapOff);
			flashModeBitmapMap.put(1, flashControlBitmapOn);
			if ( supportedFlashModes  != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) ) {
				flashModeBitmapMap.put(2, flashControlBitmapAuto);
			}
			
			// The stored index can be 2 from an earlier camera even when auto is missing here;
			// setupFlash still maps 2 to auto.
			flashButtonCount = preferences.getInt("FLASH_MODE",0);
		
			setupFlash();
			flashControlButton.setVisibility(Button.VISIBLE);
			flashControlButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if (flashButtonCount == flashModeBitmapMap.size() - 1) {
						flashButtonCount = 0;
					} else {
						flashButtonCount++;
					}
					setupFlash();
				}
			});
		} else {
			flashControlButton.setVisibility(Button.GONE);
		}
	}

	/**
	 * Each click toggles between back and front camera, replaces the preview, and discards any
	 * held first shot by resetting frames and shotCount. The self-timer is reapplied from
	 * preferences, and flash is hidden for the front camera.
	 */
	private void setupCameraFacingButton() {
		camerafacingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switchcamera);
		cameraFacingInUse = resize48pImageforButton(camerafacingBitmap);
		cameraFacingButton.setImageBitmap(cameraFacingInUse);
		if (hasFrontCamera()) {
			cameraFacingButton.setVisibility(Button.VISIBLE);
			cameraFacingButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					
					if(cameraFacingCount == 0) {
						cameraFacingCount++;
					} else {
						cameraFacingCount = 0;
					}
					
					CameraService.changeCameraFacing(cameraFacingCount);
					FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
					// Removing the old preview first keeps exactly one CameraPreview in the
					// container.
					preview.removeAllViews();
					mPreview = new CameraPreview(MakePhotoActivity.this, getWindow());
					preview.addView(mPreview);
					resetFrames();
					shotCount = 0;
					setShutterButtonEnabled(true);
					setBackButtonEnabled(true);

					selfTimerButtonCount = preferences.getInt("SELF_TIMER",0);
					setupSelfTimer();
					if(CameraService.CAMERA_IN_USE == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						flashControlButton.setVisibility(Button.GONE);
					} else if ( hasFlashControls() ) {
						flashControlButton.setVisibility(Button.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Opens the newest file in the pictures folder through MediaGalleryTools after hiding any
	 * tips, then sets the thumbnail or hides the button.
	 */
	private void setupGalleryButton() {
		galleryButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				cleanTipMessages();
				String loadingMessage = text(R.string.loading_gallery);
				MediaGalleryTools scanner = new MediaGalleryTools(MakePhotoActivity.this, getDir().getPath()+File.separator+ getLastModifiedFilePath(), loadingMessage);
				scanner.startScan();
			}
		});
		checkGalleryButtonVisibility();
	}
	
	/**
	 * With a self-timer, all controls and back are disabled and FirstShotAsyncTask waits out the
	 * delay before the first shot; the second shot then follows automatically. Without a timer
	 * each press alternates between first and second shot according to shotCount.
	 */
	private void setupShutterButton() {
		shutterButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				shotStarted = true;
				// Disabling the shutter at once stops a second tap from starting another capture;
				// firstShotCallBack or finishShot enables it again.
				setShutterButtonEnabled(false);
				cleanTipMessages();

				if(selfTimerButtonCount > 0 ) {
					hideAllButtons();
					setCameraFacingButtonEnabled(false);
					setFlashControlButtonEnabled(false);
					setPreferencesButtonEnabled(false);
					setGalleryButtonEnabled(false);
					setSelftimerButtonEnabled(false);
					setBackButtonEnabled(false);
					new FirstShotAsyncTask().execute();
				} else {
					if(shotCount < 1){
						takeFirstShot();
					} else {
						takeSecondShot();
					}
					setFocusedSpot();
				}
			}
		}); 
	}

	/**
	 * Does nothing if the destination already exists. Otherwise the resource is read into memory
	 * in 1024-byte chunks until read returns -1, the Temp directory is created, and the bytes are
	 * written in one call; the output stream is closed even when the write fails.
	 */
	private void copyMaskToSD(InputStream ins, String destinationName) throws IOException, FileNotFoundException, Exception {
		File file = new File(getTempDataDir() + File.separator + destinationName);
		if(!file.exists()){
			new File( getTempDataDir().getAbsolutePath()).mkdirs();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size = 0;
			while( (size = ins.read(buffer,0,1024) ) >= 0 ){
				outputStream.write(buffer,0,size);
			}
			ins.close();			
			buffer=outputStream.toByteArray();
			FileOutputStream fos = new FileOutputStream(getTempDataDir()+File.separator+destinationName);
			try {
				fos.write(buffer);
			} finally {
				fos.close();
			}
		}
	}

	/**
	 * Creates an empty marker file on external storage, making parent directories as needed; a
	 * failure is only logged.
	 */
	private void createExpiredVersionFile() {
		if (!expiredVersionFileExists()) {
			try {
				File file = new File(getExpiredFileControlPath());
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports false when the path cannot be built or checked.
	 */
	private boolean expiredVersionFileExists() {	
		try {
			File file = new File(getExpiredFileControlPath());
			return file.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private boolean shotControlFileExists() {	
		try {
			File file = new File(getShotControlFilePath());
			return file.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Both control paths sit under getDataDir, which this class overrides to return the external
	 * storage root.
	 */
	private String getExpiredFileControlPath() {
		return getDataDir() + File.separator + Constants.EXPIRED_FILE_NAME;
	}
	
	private String getShotControlFilePath() {
		return getDataDir() + File.separator + Constants.SHOT_CONTROL_COUNTER_FILE_PATH;
	}

	/**
	 * Returns false when no camera is open. For example, modes [off, on, auto] pass the test and
	 * the answer comes from the FEATURE_CAMERA_FLASH system feature.
	 */
	private boolean hasFlashControls() {
		boolean hasFlash = false;
		Camera camera = CameraService.getInstance(); 
		if(camera!=null){
			Camera.Parameters params = CameraService.getInstance().getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			// A camera whose only flash mode is "off" has no usable flash
			if(flashModes == null || flashModes.isEmpty() || flashModes.size() != 1 || !flashModes.contains("off")) {
				hasFlash = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
			}
		}		
		return hasFlash;
	}
	
	/**
	 * Applies the mode for flashButtonCount to the camera, updates the icon and stores FLASH_MODE;
	 * out-of-range indexes fall back to off. For the front camera or a camera without flash the
	 * button is hidden and nothing is stored.
	 */
	public void setupFlash() {
		if (hasFlashControls() && !isFrontCameraInUse()) {
			switch(flashButtonCount) {
				case 0:
					setCameraFlash(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
					flashInUse = flashControlBitmapOff;
					break;
				case 1:
					flashInUse = flashControlBitmapOn;
					setCameraFlash(android.hardware.Camera.Parameters.FLASH_MODE_ON);
					break;
				case 2:
					flashInUse = flashControlBitmapAuto;
					setCameraFlash(android.hardware.Camera.Parameters.FLASH_MODE_AUTO);
					break;
				default:
					flashInUse = flashControlBitmapOff;
					setCameraFlash(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
			}
			flashControlButton.setImageBitmap(flashInUse);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("FLASH_MODE", flashButtonCount);
			editor.commit();
		} else if(flashControlButton != null) {
			flashControlButton.setVisibility(Button.GONE);
		}
	}

	/**
	 * Sets the delay in milliseconds that showCounterOSD later sleeps and counts down, updates the
	 * icon and stores SELF_TIMER; unknown indexes mean no timer.
	 */
	public void setupSelfTimer() {
		switch(selfTimerButtonCount) {
			case 0:
				selfTimerShotCount = 0;
				selftimerInUse = noSelfTimerBitmap;
				break;
			case 1:
				selfTimerShotCount = 5000;
				selftimerInUse = selfTimerBitmap5;
				break;
			case 2:
				selfTimerShotCount = 10000;
				selftimerInUse = selfTimerBitmap10;
				break;
			default:
				selfTimerShotCount = 0;
				selftimerInUse = noSelfTimerBitmap;
		}
		selfTimerButton.setImageBitmap(selftimerInUse);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("SELF_TIMER", selfTimerButtonCount);
		editor.commit();
	}

	/**
	 * Keeps 70% of each side; for example 96x96 gives 96 - 28.8 = 67.2, truncated to 67x67, and
	 * extractThumbnail scales and centre-crops to that size.
	 */
	private Bitmap resize48pImageforButton(Bitmap bitmap) {
		Double width = bitmap.getWidth() - (bitmap.getWidth()*0.3);
		Double height = bitmap.getHeight() - (bitmap.getHeight()*0.3);
		return ThumbnailUtils.extractThumbnail(bitmap, width.intValue(), height.intValue());
	}
	
	/**
	 * Parameters are read, changed and set back as a whole, which is how the camera API applies a
	 * single setting.
	 */
	private void setCameraFlash(String param) {
		Camera.Parameters camParameters = CameraService.getInstance().getParameters();
		camParameters.setFlashMode(param);
		CameraService.getInstance().setParameters(camParameters);
	}
	
	/**
	 * list() is null when the folder does not exist, so a missing or empty folder hides the
	 * button. Otherwise the newest file is decoded and reduced to 90% of the button's layout size,
	 * for example 100x100 becomes 90x90.
	 */
	private void checkGalleryButtonVisibility() {
		
		if(getDir().list() == null || getDir().list().length == 0) {
			setGalleryButtonEnabled(false);
		} else {
			setGalleryButtonEnabled(true);
			
			Double height = galleryButton.getLayoutParams().height - (galleryButton.getLayoutParams().height*0.1);
			Double width = galleryButton.getLayoutParams().width -  (galleryButton.getLayoutParams().width*0.1);
			String lastModifiedFilePath = getLastModifiedFilePath();
			
			Bitmap temp = BitmapFactory.decodeFile(getDir().getPath()+File.separator+lastModifiedFilePath);
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(temp, width.intValue(), height.intValue());
			thumbnailInUse = thumbnail;	
			galleryButton.setImageBitmap(thumbnailInUse);
		}
	}

	/**
	 * Returns null for a missing or empty folder; otherwise the name, not the full path, of the
	 * newest file.
	 */
	private String getLastModifiedFilePath() {
		String lastModifiedFile = null;
		if(getDir().list() == null || getDir().list().length == 0) {
		} else {
			File[] files =getDir().listFiles();
			Arrays.sort( files, new Comparator<File>() {
				public int compare(File left, File right) {
					// Comparing right to left sorts by descending modification time, so index 0 is
					// the newest file.
					return Long.valueOf(right.lastModified()).compareTo(left.lastModified());
				}
			});
			lastModifiedFile = files[0].getName();
		}
		return lastModifiedFile;
	}
	
	/**
	 * Sizes both frame views to half the preview: landscape halves the width, portrait halves the
	 * height. For a 1280x720 preview that gives 640x720 in landscape and 1280x360 in portrait. In
	 * portrait the field-to-view mapping is swapped.
	 */
	private void setupFrames() {
        int frameWidth = mPreview.getPreviewWidth()/HALF;
        int frameHeight = mPreview.getPreviewHeight();
        
        if(isLandscapeDeviceOrientation()){
        	frameWidth = mPreview.getPreviewWidth()/HALF;
        	frameHeight = mPreview.getPreviewHeight();
        	leftFrameImageView = (ImageView) findViewById(R.id.leftFrameView);
        	rightFrameImageView = (ImageView) findViewById(R.id.rightFrameView);
        	
        } else if(isPortraitDeviceOrientation()) {
   			frameWidth = mPreview.getPreviewWidth();
        	frameHeight = mPreview.getPreviewHeight()/HALF;
        	leftFrameImageView = (ImageView) findViewById(R.id.rightFrameView);
        	rightFrameImageView = (ImageView) findViewById(R.id.leftFrameView);
        	
        }
        
        ViewGroup.LayoutParams leftImageParams = leftFrameImageView.getLayoutParams();
        leftImageParams.width = frameWidth;
        leftImageParams.height = frameHeight;        
        leftFrameImageView.setLayoutParams(leftImageParams);
        
        ViewGroup.LayoutParams rightImageParams = rightFrameImageView.getLayoutParams();
        rightImageParams.width = frameWidth;
        rightImageParams.height = frameHeight;        
        rightFrameImageView.setLayoutParams(rightImageParams);
	}
	
	/**
	 * Draws a light grey outline on a transparent bitmap; the stroke is 5 scaled by screen
	 * density, and the lines run along the bitmap edges.
	 */
	private Bitmap createFrame(int previewWidth, int previewHeight) {
		Bitmap rectangleFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rectangleFrameBitmap);
        
        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(converToPt(5));
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.MITER);
        
        canvas.drawLine(0, 0, 0, previewHeight, paint);
        canvas.drawLine(0, 0, previewWidth, 0, paint);
        canvas.drawLine(previewWidth, 0, previewWidth, previewHeight, paint);
        canvas.drawLine(0, previewHeight, previewWidth, previewHeight, paint);
       
        Matrix matrix = new Matrix();
        matrix.postScale(1, 1);
        return rectangleFrameBitmap;
 	}
	
	/**
	 * Returns both halves to the before-first-shot look: the first half shows an outline and the
	 * other is covered by a filled rectangle in the default black paint. That rectangle uses alpha
	 * 157 when show_transparent is on (the default) and 254 otherwise. The focus spot is padded
	 * from the right by one frame width so it sits over the first half.
	 */
	public void resetFrames(){
		int frameWidth = mPreview.getPreviewWidth()/HALF;
        int frameHeight = mPreview.getPreviewHeight();
        
        if(isLandscapeDeviceOrientation()){
        	frameWidth = mPreview.getPreviewWidth()/HALF;
        	frameHeight = mPreview.getPreviewHeight();        	
        } else if(isPortraitDeviceOrientation()) {
   			frameWidth = mPreview.getPreviewWidth();
        	frameHeight = mPreview.getPreviewHeight()/HALF;      	
        }
        
        // setupFrames must run first because it assigns the two frame view fields used below.
        setupFrames();
        Bitmap leftRectangleFrameBitmap = createFrame(frameWidth, frameHeight);
        Bitmap rightRectangleFrameMatrixBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        
        Paint paint = new Paint();
        if(preferences.getBoolean("show_transparent", TRANSPARENT)){
        	paint.setAlpha(157);
        } else {
        	paint.setAlpha(254);
        }
        Canvas canvas = new Canvas(rightRectangleFrameMatrixBitmap);
        canvas.drawRect(0, 0, frameWidth, frameHeight, paint);
        
        leftFrameImageView.setDrawingCacheEnabled(true);
        leftFrameImageView.setImageBitmap(Bitmap.createScaledBitmap(leftRectangleFrameBitmap, frameWidth, frameHeight, false));
        
        rightFrameImageView.setDrawingCacheEnabled(true);
        rightFrameImageView.setImageBitmap(Bitmap.createScaledBitmap(rightRectangleFrameMatrixBitmap, frameWidth, frameHeight, false));
        
        spotView = (ImageView) findViewById(R.id.spotLeft);
        spotView.setPadding(0, 0, leftRectangleFrameBitmap.getWidth(), 0);
		spotFocusBitmap = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.nofocus));
		spotView.setDrawingCacheEnabled(true);
		spotView.setImageBitmap(spotFocusBitmap);
		spotView.setVisibility(ImageView.VISIBLE);
	}
	
	/**
	 * Writes the bitmap as JPEG quality 85 into the app's Temp directory and recycles it after
	 * compressing, so the bitmap can no longer be drawn once this returns.
	 */
	public void saveTempImage(Bitmap finalBitmap, String pictureName) throws Exception {	
		File pictureFile = new File(getTempDataDir().getPath() + File.separator +  pictureName);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
		finalBitmap.recycle();
		byte[] bitmapdata = bos.toByteArray();
		FileOutputStream fos = new FileOutputStream(pictureFile);
		try {
			fos.write(bitmapdata);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Starts autofocus, which leads to the picture and firstShotCallBack, disables the side
	 * controls, records the orientation and moves shotCount to 1.
	 */
	private void takeFirstShot(){
		CameraService.getInstance().autoFocus( new FirstShotAutoFocusCallback());
		setCameraFacingButtonEnabled(false);
		setFlashControlButtonEnabled(false);
		setPreferencesButtonEnabled(false);
		setSelftimerButtonEnabled(false);
		setGalleryButtonEnabled(false);	
		if(isPortraitDeviceOrientation()){
			portraitShot = true;
		} else {
			portraitShot = false;
		}
		shotCount++;
		numberOfShotsBySession++;
	}
	
	/**
	 * Resetting shotCount here means the next capture starts a new pair whatever the handler does
	 * with this picture.
	 */
	private void takeSecondShot(){
		CameraService.getInstance().autoFocus(new SecondShotAutoFocusCallback()); 
		shotCount = 0;
	}
	
	private static final int TWO = 2;
	private static final Boolean TRANSPARENT = true;
	private static final int HALF = 2;
	
	/**
	 * Decodes the JPEG and re-encodes it at quality 85, retrying a plain decode once after 500 ms
	 * if that throws; a null result ends the app. Front-camera frames are mirrored. The overlay is
	 * half the picture drawn at alpha 170: landscape takes the left half of a 1920x1080 picture,
	 * (0,0)-(960,1080), unchanged; portrait takes the lower half, (0,540)-(1920,1080), and draws
	 * it at the top of a 1920x540 bitmap.
	 */
	Camera.PictureCallback firstShotCallBack = new Camera.PictureCallback() {
        
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	
            if (data != null) {
                try {
    				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);  
		            ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		            mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos); 
		            byte[] bitmapdata = bos.toByteArray(); 
		            mBitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
	            } catch (Exception ex) {
	            	try {
		            	// Retry decoding the raw data once after a short pause
	            		Thread.sleep(500);
	            		mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	            	} catch (InterruptedException e) {
						e.printStackTrace();
	            	}
	            }
                
                if(mBitmap == null) {
		            finishAppWithCriticalAlert("Twin Me!", text(R.string.failed_taking_pictures));
                } else {
                	//flip bitmap horizontally if front camera is in use
		            if(CameraService.CAMERA_IN_USE == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		                Matrix flip = new Matrix(); 
		    			flip.postScale(-1f, 1f); 
		    			mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), flip, true);
		            }
		            
		            int previewWidth = 0;
		            int previewHeight = 0;
		            int width = 0;
		            int height = 0;
		    		Rect originalImageSize;
		    		Rect cropImageSize;
		    		if(isLandscapeDeviceOrientation()) {
		    			previewWidth = mPreview.getPictureWidth()/HALF;
		    			previewHeight = mPreview.getPictureHeight();
		    			width = mPreview.getPreviewWidth()/HALF;
		    			height = mPreview.getPreviewHeight();
		    			originalImageSize = new Rect(0,0,previewWidth,previewHeight);  		
		    			cropImageSize = originalImageSize;	    			
		    		} else {
		    			previewWidth = mPreview.getPictureWidth();
		    			previewHeight = mPreview.getPictureHeight()/HALF;
		    			width = mPreview.getPreviewWidth();
		    			height = mPreview.getPreviewHeight()/HALF;
		    			originalImageSize = new Rect(0,previewHeight,previewWidth,previewHeight*TWO);
		    			cropImageSize = new Rect(0,0,previewWidth,previewHeight);	    			
		    		}	
		    		Bitmap output = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
			        Paint paint = new Paint();
			        paint.setAlpha(170);
			        Canvas canvas = new Canvas(output);
			        canvas.drawBitmap(mBitmap, originalImageSize, cropImageSize, paint);
			        Matrix matrix = new Matrix();
			        matrix.postScale(1, 1);
			        Bitmap finalOutput =  Bitmap.createBitmap(output, 0, 0, previewWidth, previewHeight, matrix, true);
			        output.recycle();
			        leftFrameImageView.setDrawingCacheEnabled(true);
			        // The overlay goes into the frame of the half already shot, and the empty
			        // outline into the other frame to mark where the second shot goes.
			        leftFrameImageView.setImageBitmap(Bitmap.createScaledBitmap(finalOutput, previewWidth, previewHeight, false));
		    		
		    		Bitmap rectangleFrameBitmap = createFrame(width, height);					    		
		    		rightFrameImageView.setDrawingCacheEnabled(true);
		    		rightFrameImageView.setImageBitmap(Bitmap.createScaledBitmap(rectangleFrameBitmap,width, height, false));
			        
			        // Padding from the left by one frame width moves the focus spot over the half
			        // that is still to be shot.
			        spotView.setPadding(rectangleFrameBitmap.getWidth(), 0, 0, 0);		    		
			        spotFocusBitmap = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.nofocus));
			        spotView.setDrawingCacheEnabled(true);
			        spotView.setImageBitmap(spotFocusBitmap);
			        spotView.setVisibility(ImageView.VISIBLE);
				    
			        // The full first picture is saved as leftSide in the Temp directory; a failure
			        // is logged and shown as a toast, and the flow continues.
			        try {
						saveTempImage(mBitmap, "leftSide");
					} catch (Exception e) {
						Log.d("br.doubleme", "Fileleft"+"Side"+"not saved: "+ e.getMessage());
						Toast.makeText(MakePhotoActivity.this, getResources().getString(R.string.Image_could_not_be_saved__Please_check_your_storage_device), Toast.LENGTH_LONG).show();
					}
			        rectangleFrameBitmap.recycle();
			        finalOutput.recycle();
			        output.recycle();
		    		mBitmap.recycle();
		    		// takePicture stops the camera preview, so it has to be restarted before the
		    		// second shot can be framed.
		    		CameraService.startPreview();
		    		showSecondShotTips();
		    		// Without a timer the user presses the shutter for the second shot; with one,
		    		// SecondShotAsyncTask counts down and takes it.
		    		if(selfTimerShotCount == 0) {
		    			setShutterButtonEnabled(true);
		    		}
					if(selfTimerShotCount > 0){
						new SecondShotAsyncTask().execute();
					}
                }
            }
        }
        
        // The first tip shows at once, and the other two start their 4000 ms timers together, so
        // they appear at about the same moment.
        private void showSecondShotTips() {
			if(isShowTips()){
				showLongToast(text(R.string.Do_not_move_the_camera), 0);
				showLongToast(text(R.string.Place_the_subject_on_the_right_frame), 4000);
                showLongToast(text(R.string.and_take_the_second_shot), 4000);
			}
		}
    };
    
	/**
	 * Takes the picture whether or not focus succeeded; the shutter callback does nothing and no
	 * raw callback is given, so only the JPEG reaches firstShotCallBack.
	 */
	class FirstShotAutoFocusCallback implements Camera.AutoFocusCallback {

        Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
            public void onShutter() {
            }
        };
        
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            camera.takePicture(shutterCallback, null, firstShotCallBack);
        }
        
    };
    
    /**
     * The JPEG goes to the stitching handler, which receives the application context, the first
     * picture in mBitmap and this activity.
     */
    class SecondShotAutoFocusCallback implements Camera.AutoFocusCallback {

        Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
            public void onShutter() {
            }
        };
        
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            camera.takePicture(shutterCallback, null, new PhotoHandlerFullStitchJavaCV(getApplicationContext(), mBitmap, MakePhotoActivity.this));
        }
        
    };

    /**
     * Switches the spot icon from the unfocused to the focused image when a capture starts.
     */
    private void setFocusedSpot(){
        spotFocusBitmap = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.focus));
        spotView.setDrawingCacheEnabled(true);
        spotView.setImageBitmap(spotFocusBitmap);
        spotView.setVisibility(ImageView.VISIBLE);
    }
    
	/**
	 * Ignored while disabled during a timed capture. With a first half held, back discards it and
	 * restores the controls instead of leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		if(backButtonEnabled){
			cleanTipMessages();
			if(shotCount == 1){
				resetFrames();
				showFirstShotTips();
				setCameraFacingButtonEnabled(true);
				setFlashControlButtonEnabled(true);
				checkGalleryButtonVisibility();
				setPreferencesButtonEnabled(true);
				setSelftimerButtonEnabled(true);
				shotCount = 0;
			} else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Cancels only the most recent tip timer and hides the view of every toast created so far; the
	 * toasts stay in the list.
	 */
	private void cleanTipMessages() { 
		if(countDownTimer!=null){
			countDownTimer.cancel();
		}
		if(tipMessages != null){
			for (Toast tipMessage : tipMessages) {
				tipMessage.getView().setVisibility(View.GONE);
			}  
		}
	}
	
	/**
	 * Releases the camera and marks the screen PAUSED so the countdown loop and timer tasks stop.
	 * Only when a self-timer mode is set are the controls, frames and held first shot reset here.
	 */
	@Override
	protected void onPause() 
	{
		CameraService.destroy();
		systemStatus = "PAUSED";
		cleanTipMessages();	
		if(selfTimerButtonCount > 0 ) {
			if (selfTimerCounterText != null) {
				selfTimerCounterText.setText("");
			}
			showAllButtons();
			resetFrames();
			setShutterButtonEnabled(true);
			setCameraFacingButtonEnabled(true);
			setFlashControlButtonEnabled(true);
			setPreferencesButtonEnabled(true);
			setSelftimerButtonEnabled(true);
			checkGalleryButtonVisibility();
			setBackButtonEnabled(true);

			cleanTipMessages();
			shotCount = 0;
		}
		super.onPause();
	}
	
	/**
	 * Releases the camera and hides tips; the billing helper is disposed if present, and an
	 * IllegalArgumentException from dispose is only logged.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CameraService.destroy();
		cleanTipMessages();
		if (mHelper != null){
			try {
				mHelper.dispose();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
		mHelper = null;
	}

	/**
	 * Builds a new preview because the camera was released in onCreate and onPause, then refreshes
	 * controls, frames and the free-shot count from the file. At the limit, for example a count of
	 * 21 against 21, the expired marker is created and checkBuyApp is called.
	 */
	@Override
	protected void onResume() 
	{ 
		if(!fataError){
			FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
			preview.removeAllViews();
			mPreview = new CameraPreview(this, getWindow());
			preview.addView(mPreview);
			checkGalleryButtonVisibility();
			selfTimerButton.setVisibility(Button.VISIBLE);
			if(isFrontCameraInUse()){
				flashControlButton.setVisibility(Button.GONE);	
				cameraFacingCount = 1;
			}
			if(!hasFlashControls() && flashControlButton!=null) {
				flashControlButton.setVisibility(Button.GONE);
			}
			if (!hasFrontCamera() && cameraFacingButton != null) {
				cameraFacingButton.setVisibility(Button.GONE);
			}
			resetFrames();
			systemStatus = "ACTIVE";
			freeVersionShotCounter = getShotCountingFromFile();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("NUMBER_OF_SHOTS_FREE_VERSIONS", freeVersionShotCounter);	
			editor.commit();
			// Tips are shown only when no first half is held.
			if(shotCount < 1) {
				if(TRIAL_VERSION && isShowTips()) {
					// Remaining shots are the limit minus the count, for example 21 - 5 = 16.
					showLongToast(text(R.string.remaining_shots)+" "+(NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS - (freeVersionShotCounter )),2000 );
				}
				showFirstShotTips();
			}				
			if(freeVersionShotCounter >= NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS){
				createExpiredVersionFile();
			}				
			if((TRIAL_VERSION && expiredVersionFileExists())||	(freeVersionShotCounter >= NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS)){
				checkBuyApp();
			}					
			setupOrientation();	
		}	
		super.onResume();
	}
	
    /**
     * Makes the preview and the frame container overlay match the preview size so the frames line
     * up with the image; skipped if the preview view is missing or not shown.
     */
    public void setLayoutParameters() {
    	FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
    	  	
    	if (preview != null && preview.isShown() ) {
        	
			int width = mPreview.getPreviewWidth();
			int height = mPreview.getPreviewHeight();
	        	
			ViewGroup.LayoutParams previewlayoutParams = preview.getLayoutParams();
			previewlayoutParams.width = width;
			previewlayoutParams.height = height;        
			preview.setLayoutParams(previewlayoutParams);
			
			container = (RelativeLayout)findViewById(R.id.frameContainer);
			ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
			containerLayoutParams.width = width;
			containerLayoutParams.height = height;
			container.setLayoutParams(containerLayoutParams);
		}
    }
	
	/**
	 * The first tip appears after 2000 ms and the second after 4000 ms.
	 */
	private void showFirstShotTips() {
		if(isShowTips()){
			showLongToast(text(R.string.Place_the_subject_on_the_left_frame), 2000);
			showLongToast(text(R.string.and_take_the_first_shot), 4000);
		}
	}
	
	private boolean isShowTips() {
		return preferences.getBoolean("show_tips",true);
	}
	
	/**
	 * Landscape is the default; a stored value other than landscape or portrait makes both checks
	 * false.
	 */
	public boolean isLandscapeDeviceOrientation() {
		if(preferences.getString("orientation","landscape").equals("landscape")){
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isPortraitDeviceOrientation() {
		if(preferences.getString("orientation","landscape").equals("portrait")){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * doInBackground blocks for the whole countdown; if the screen was paused it cancels itself,
	 * which under AsyncTask rules replaces onPostExecute with onCancelled, so no second shot is
	 * taken.
	 */
	public class SecondShotAsyncTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			 showCounterOSD();
			 if(systemStatus.equals("PAUSED")){
	             this.cancel(true);
	         }		
	         return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Padding from the left by half the preview width puts the countdown over the second
			// half; the text view was set by the timed first shot that always comes before this
			// task.
			int width = mPreview.getWidth()/HALF;
			selfTimerCounterText.setPadding(width, 0, 0, 0);
			cleanTipMessages();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			setFocusedSpot();
			takeSecondShot();
		}
	}
	
	/**
	 * Same countdown as SecondShotAsyncTask, but it ends with takeFirstShot.
	 */
	public class FirstShotAsyncTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			showCounterOSD();
			if(systemStatus.equals("PAUSED")){
	            this.cancel(true);
	         }
	        return null;
		}
		
		@Override
		protected void onPreExecute() { 
			// Padding from the right places the countdown over the first half.
			selfTimerCounterText = (TextView)findViewById(R.id.selfTimerCounter);
			selfTimerCounterText.setPadding(0, 0, mPreview.getWidth()/HALF, 0);
			cleanTipMessages();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			setFocusedSpot();		
			takeFirstShot();
		}
	}

	/**
	 * Starts a thread that ticks once a second on the UI thread, playing the timer sound and
	 * showing whole seconds, while the calling background thread sleeps for the full delay. For
	 * 5000 ms the text reads 5, 4, 3, 2, 1 and is then cleared.
	 */
	private void showCounterOSD() {
		Thread t = new Thread() {
			int i = selfTimerShotCount;
			MediaPlayer mediaPlayer;
			public void run() {
				final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Audio focus is requested first; when it is refused an unloaded MediaPlayer is
				// used so later calls still have an object to act on.
				int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {					
					mediaPlayer = MediaPlayer.create(MakePhotoActivity.this , R.raw.cameratimer);	
					mediaPlayer.setLooping(false);		
				} else {
					mediaPlayer = new MediaPlayer();
				}
				setVolumeControlStream(AudioManager.STREAM_SYSTEM);
				// Count down once per second while the activity stays active
				while (i >= 0 && systemStatus.equals("ACTIVE")){	
					MakePhotoActivity.this.runOnUiThread(new Runnable() { 
						public void run() {
							// Silent or vibrate ringer modes mute the player instead of skipping
							// the countdown.
							if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
								mediaPlayer.setVolume(0, 0);
							}
							if (i > 0) {
								mediaPlayer.start();
								selfTimerCounterText.setText(String.valueOf(i/1000));
							} else {
								selfTimerCounterText.setText("");
								mediaPlayer.setLooping(false);
							}
							// The decrement happens inside the UI runnable, so the loop condition
							// sees the new value after the runnable has run during the one-second
							// sleep.
							i -= 1000;
						}
					});
					SystemClock.sleep(1000);
				}
				// After the ticks already posted, the player and the audio focus are given back
				MakePhotoActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						mediaPlayer.release();
						audioManager.abandonAudioFocus(null);
					}
				});
				super.run();
			}
		};
		
		t.start();
		// This sleep, not the counting thread, decides when the task returns and the picture is
		// taken.
		SystemClock.sleep(selfTimerShotCount);
	}
	
	/**
	 * Asks the media scanner to index the result file so it shows in gallery apps; nothing happens
	 * without a path.
	 */
	public void addPictureToGalery() {
		if(finalBitmapPath!=null) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File f = new File(finalBitmapPath);
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
		}	
	}

	public void setFinalBitmapPath(String finalBitmapPath) {
		this.finalBitmapPath = finalBitmapPath;
	}
	
	/**
	 * Ends a pair: controls come back, and with a result path the gallery opens on it and the
	 * thumbnail is refreshed; without one the preview is restarted so shooting can continue.
	 */
	public void finishShot() {
		shotStarted = false;
		setShutterButtonEnabled(true);
		showAllButtons();
		if(finalBitmapPath!= null){		
			String loadingMessage = text(R.string.loading_gallery);
			MediaGalleryTools scanner = new MediaGalleryTools(MakePhotoActivity.this, finalBitmapPath, loadingMessage);
			scanner.startScan();
			checkGalleryButtonVisibility();
			resetFrames();
			cleanTipMessages();
		} else {
			resetFrames();
			cleanTipMessages();
			CameraService.startPreview();
		}
	}

	/**
	 * Uses the Temp folder inside the app's private data directory; throws if the package info
	 * cannot be read.
	 */
	public File getTempDataDir() throws Exception {
		String packageDir = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
		return new File(packageDir, "Temp");	
	}
	
	/**
	 * Result pictures live in a subfolder of the shared Pictures directory; the gallery button and
	 * thumbnail read from it.
	 */
	public File getDir() {
		File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(sdDir, "Twin Me");
	}

	/**
	 * Overrides Context.getDataDir, so callers on this activity get the external storage root; the
	 * expired marker and shot counter files are placed there.
	 */
	@Override
	public File getDataDir() {
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * A null bitmap is returned as is; otherwise a rotated copy is returned.
	 */
	public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap != null) {
			Matrix m = new Matrix();
			m.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), m, true);
		}
		return bitmap;
	}

	public void setShutterButtonEnabled(boolean enable) {
		shutterButton.setEnabled(enable);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout so the other buttons do
	 * not shift.
	 */
	public void setGalleryButtonEnabled(boolean enable) {
		galleryButton.setVisibility(enable? Button.VISIBLE: Button.INVISIBLE);
		galleryButton.setEnabled(enable);
	}
	
	/**
	 * Touches the flash button only when the camera has flash control, so a button hidden for no
	 * flash stays hidden.
	 */
	public void setFlashControlButtonEnabled(boolean enable) {
		if (hasFlashControls()) {
			flashControlButton.setVisibility(enable? Button.VISIBLE: Button.INVISIBLE);
			flashControlButton.setEnabled(enable);
		}
	}
	
	public void setCameraFacingButtonEnabled(boolean enable) {
		if (hasFrontCamera()) {
			cameraFacingButton.setVisibility(enable? Button.VISIBLE: Button.INVISIBLE);
			cameraFacingButton.setEnabled(enable);
		}
	}
	
	public void setSelftimerButtonEnabled(boolean enable) {
		selfTimerButton.setVisibility(enable? Button.VISIBLE: Button.INVISIBLE);
		selfTimerButton.setEnabled(enable);
	}
	
	private void setBackButtonEnabled(boolean enable) {
		backButtonEnabled = enable;
	}
	
	private void setPreferencesButtonEnabled(boolean enable) {
		preferencesButton.setVisibility(enable? Button.VISIBLE: Button.INVISIBLE);
		preferencesButton.setEnabled(enable);
	}
	
	public boolean isFrontCameraInUse() {
		return CameraService.CAMERA_IN_USE == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}
	
	public boolean isPortraitShot() {
		return portraitShot;
	}
	
	public boolean isLandscapeShot() {
		return !portraitShot;
	}
	
	private boolean hasFrontCamera() {
		return CameraService.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}
	
	public SharedPreferences getPreferences(){
		return preferences;
	}
	
	public void setCameraResolutionPreference(String resolution){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("resolution", resolution);
		editor.commit();
	}

	private void hideAllButtons() {
		setShutterButtonEnabled(false);
		setGalleryButtonEnabled(false);
		setFlashControlButtonEnabled(false);
		setCameraFacingButtonEnabled(false);
		setSelftimerButtonEnabled(false);
		setPreferencesButtonEnabled(false);
	}
	
	/**
	 * The gallery button goes through checkGalleryButtonVisibility so it stays hidden when there
	 * is nothing to show.
	 */
	private void showAllButtons() {
		setShutterButtonEnabled(true);
		setSelftimerButtonEnabled(true);
		setPreferencesButtonEnabled(true);
		checkGalleryButtonVisibility();
		if ( hasFlashControls() ) setFlashControlButtonEnabled(true);
		if ( hasFrontCamera() ) setCameraFacingButtonEnabled(true);
	}
	
	/**
	 * Sets fataError so onResume skips camera setup, hides tips and releases the camera before
	 * showing the alert; the activity finishes only when OK is pressed.
	 */
	public void finishAppWithCriticalAlert(String title, String message) {
		fataError = true;
		cleanTipMessages();	
		CameraService.destroy();
		AlertDialog.Builder builder2 = new AlertDialog.Builder(MakePhotoActivity.this);
		builder2.setTitle(title);
		builder2.setMessage( message);
		builder2.setIcon(R.drawable.ic_launcher);
		builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MakePhotoActivity.this.finish();
			}
		});
		AlertDialog alert2 = builder2.create();
		alert2.show();
	}
	
	/**
	 * Yes starts the purchase flow for full.version.managed with request code 10001, then disables
	 * the main controls and releases the camera; No or cancelling the dialog closes the activity.
	 * The dialog is built once and shown only while TRIAL_VERSION is true.
	 */
	public void checkBuyApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MakePhotoActivity.this);

		builder.setTitle( text(R.string.Trial_version) );
		builder.setMessage(text(R.string.You_can_only_take) + NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS + getResources().getString(R.string.pictures_in_this_free_version__Do_you_want_to_take_more_pictures));
		builder.setIcon(R.drawable.ic_launcher);
		//	The OnClick listeners:
		builder.setPositiveButton( getResources().getString(R.string.Yes_Upgrade), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
				    mHelper.launchPurchaseFlow(MakePhotoActivity.this, "full.version.managed", 10001, mPurchaseFinishedListener, "");
				}catch (IllegalStateException e){
					finishAppWithCriticalAlert("Twin Me!", text(R.string.billing_exception)); 
					e.printStackTrace();
				} catch (Exception e) {
					showMessage(text(R.string.billing_exception));
				}
				cameraFacingButton.setEnabled(false);
				preferencesButton.setEnabled(false);
				flashControlButton.setEnabled(false);
				shutterButton.setEnabled(false);
				galleryButton.setEnabled(false);
				CameraService.destroy();
			}
		});

		builder.setNegativeButton(text(R.string.No_thanks), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The user doesn't want to upgrade
				MakePhotoActivity.this.finish();
			}
		});
		
		builder.setOnCancelListener( new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				MakePhotoActivity.this.finish();
			}

		});
		if (TRIAL_VERSION) {
			if(trialVersionAlert == null){
				trialVersionAlert = builder.create();
			}
			cleanTipMessages();
			if(!trialVersionAlert.isShowing()){
				trialVersionAlert.show();
			}
		}
	}
	
	/**
	 * Sets up the billing helper and, only if setup succeeds, queries the inventory with
	 * mGotInventoryListener.
	 */
	private void initiateBilling(){
        // compute your public key and store it in base64EncodedPublicKey
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(this,base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess())
                    return;
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}

	/**
	 * Failures are ignored. A purchase of full.version.managed with state 0 is treated as owned:
	 * the flag is stored false and the app restarts only if TRIAL_VERSION was true. Otherwise the
	 * flag is stored true, the buy dialog is checked, and the app restarts only if TRIAL_VERSION
	 * was false.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
	        	// Oh noes, there was a problem.
	    	} else {
	      		// does the user have the premium upgrade?
		      	if (inventory.hasPurchase("full.version.managed") && inventory.getPurchase("full.version.managed").getPurchaseState() == 0) {      		
		      		//save TRIAL_VERSION state on sharedPreferences
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("trialVersion", false);
					editor.commit();
					// and close the alert in case it is showing
		      		if(trialVersionAlert!=null && trialVersionAlert.isShowing()){
		      			trialVersionAlert.dismiss();
		      		}
		      		if(TRIAL_VERSION) {
		      			TRIAL_VERSION = false;
			      		showMessageAndRestartApp(text(R.string.you_have_the_full_version));
			      	}
		      		TRIAL_VERSION = false;
		      	} else {  
		      		//save TRIAL_VERSION state on sharedPreferences
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("trialVersion", true);
					editor.commit();	      		
		      		if(expiredVersionFileExists() || freeVersionShotCounter >= NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS){
			      		checkBuyApp();
			      	}	      		
			      	if(!TRIAL_VERSION) {
			      		TRIAL_VERSION = true;
			      		showMessageAndRestartApp(text(R.string.you_do_not_have_the_full_version));
			      	}
			      	TRIAL_VERSION = true;
		        }
		    }
		}
	};
    	
	/**
	 * A RESULT_OK counts as a completed purchase: the dialog closes, the full version is stored,
	 * setup is blocked with fataError and the restart dialog is shown. The result is then offered
	 * to the billing helper, and the superclass gets it only if the helper does not handle it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			if(trialVersionAlert!=null && trialVersionAlert.isShowing()){
				trialVersionAlert.dismiss();
			}
			
			TRIAL_VERSION = false;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("trialVersion", false);
			editor.commit();	
			CameraService.destroy();
			fataError = true;
			cleanTipMessages();	
			CameraService.destroy();
			showMessageAndRestartApp(text(R.string.you_have_the_full_version));  
		}
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	

	/**
	 * OK finishes this activity and starts the same intent again after a 500 ms pause on the UI
	 * thread; cancelling only finishes.
	 */
	private void showMessageAndRestartApp(String message) {
		cleanTipMessages();	
		AlertDialog.Builder builder = new AlertDialog.Builder(MakePhotoActivity.this);
		builder.setTitle("Twin Me!");
		builder.setMessage( message);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = MakePhotoActivity.this.getIntent();
				MakePhotoActivity.this.finish();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				MakePhotoActivity.this.startActivity(intent);
			}
		});
		builder.setOnCancelListener( new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				MakePhotoActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * A plain information dialog that closes itself on OK or cancel.
	 */
	private void showMessage(String message) {
		cleanTipMessages();	
		AlertDialog.Builder builder = new AlertDialog.Builder(MakePhotoActivity.this);
		builder.setTitle("Twin Me!");
		builder.setMessage( message);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener( new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	//Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	        if (result.isFailure()) {
	        	// the user cancelled the purchase
	        	if(result.getResponse() == -1005){
	        		return;
	        	} 
	            finishAppWithCriticalAlert("Twin Me!", text(R.string.billing_exception)); 
	        }
	        else if (purchase.getSku().equals("full.version.managed") ) {  
	        	if(trialVersionAlert != null && trialVersionAlert.isShowing()){
	      			trialVersionAlert.dismiss();
	      		}
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("trialVersion", false);
				editor.commit();
	        }
	        cameraFacingButton.setEnabled(true);
			preferencesButton.setEnabled(true);
			flashControlButton.setEnabled(true);
			shutterButton.setEnabled(true);
			galleryButton.setEnabled(true);
	    }
	};

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
            	finishAppWithCriticalAlert("Twin Me!", (String)text(R.string.billing_exception));
            } else {
            	Purchase inAppPurchase = inventory.getPurchase("full.version.managed");
            	mHelper.consumeAsync(inAppPurchase, mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
            	if(trialVersionAlert != null && trialVersionAlert.isShowing()){
          			trialVersionAlert.dismiss();
          		}
    			SharedPreferences.Editor editor = preferences.edit();
    			editor.putBoolean("trialVersion", false);
    			editor.commit();
            } else {
            	finishAppWithCriticalAlert("Twin Me!", (String)text(R.string.billing_exception));
            }
        }
    };
    
    public void consumeItem() {
    	mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }
    
	/**
	 * Creates the counter file containing 0 when it is missing, then reads only its first line; an
	 * empty first line, a missing file or an IO error gives 0.
	 */
	public int getShotCountingFromFile() {
		int freeVersionShotCounter = 0; // shot default value 
		BufferedReader br = null;
		try {
			String sCurrentLine;
			if(!shotControlFileExists()){
				File file = new File(getShotControlFilePath());
				file.getParentFile().mkdirs();
				file.createNewFile();	
				String key="0";
				FileWriter fw = new FileWriter(getShotControlFilePath());
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(key);
				bw.close();	
			}	
			br = new BufferedReader(new FileReader(getShotControlFilePath()));
			
			while ((sCurrentLine = br.readLine()) != null) {
				if(sCurrentLine != null && !sCurrentLine.isEmpty() ){
					freeVersionShotCounter = Integer.valueOf(sCurrentLine);
				}
				// Only the first line is read; the loop always stops after one pass.
				break;				
			}	

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return freeVersionShotCounter;
	}

	/**
	 * Overwrites the whole file with the decimal value, for example 7 becomes the text 7, but only
	 * when the file already exists; IO errors are only logged.
	 */
	public void updateShotCountingInFile(int freeVersionShotCounter) {
		try {		
			BufferedWriter bw;
			if(shotControlFileExists()){
				FileWriter fw = new FileWriter(getShotControlFilePath());
				String key = String.valueOf(freeVersionShotCounter);
				bw = new BufferedWriter(fw);
				bw.write(key);
				bw.close();	
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts a size in density-independent units to pixels, rounded to nearest: 5 at density 1.5
	 * gives 7.5 + 0.5 = 8.0, so 8.
	 */
	public int converToPt(int pixel){	
		float scale = getResources().getDisplayMetrics().density;	
		return (int) (pixel * scale + 0.5f);
	}
	
	/**
	 * Starts analytics tracking for this screen; onStop ends it.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	
	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this); 
		// The camera is released on every stop, so another app can use it while this screen is
		// hidden.
		CameraService.destroy();
	}	
}
