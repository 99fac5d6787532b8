/*
 * Runs a full-screen landscape camera screen that captures a JPEG, shows a downsampled copy of it,
 * and on save stores the picture in the MediaStore and returns its Uri to the caller. The capture
 * button calls takePicture from a worker thread, and jpegCallback writes the bytes to a temporary
 * file under /sdcard, then posts MSG_PICTURE_TAKEN so handler_ hides the wait dialog and enables
 * saving. The save button runs saveImage on a worker thread, which decodes the temporary file,
 * rotates it when needed, inserts it and posts MSG_PICTURE_SAVED so the handler sets the result
 * and finishes. The inner Preview view owns the Camera, opening it when its surface is created and
 * releasing it when the surface is destroyed. The static context_ lets updateAfterSync close a
 * live instance when the data it depends on has gone.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity {

	private static final String		CLASSNAME	= "CameraActivity";
	private static final int		DLG_WAIT	= 1;
	/**
	 * Handler message codes: MSG_PICTURE_TAKEN follows the JPEG write, and MSG_PICTURE_SAVED
	 * follows saveImage whether or not the insert worked.
	 */
	private static final int		MSG_PICTURE_TAKEN	= 1;
	private static final int		MSG_PICTURE_SAVED	= 2;

	private Preview					preview;
	private Button					button_capture;
	private Button					button_save;
	private Button					button_cancel;
	private ImageView				capture_image;
	private Handler					handler_;
	/**
	 * Holds the plain file path once a picture is taken, and is replaced by the MediaStore Uri
	 * when insertImage succeeds; MSG_PICTURE_SAVED returns this value.
	 */
	private static Uri				uri_path = Uri.EMPTY;
	/**
	 * Latest reading from o_listener_ in degrees, copied into capture_orientation_ right after
	 * takePicture is called.
	 */
	private int						orientation_;
	private OrientationEventListener o_listener_;	
	private Bitmap					bmp_;

	private static File				tmp_file = null;
	/**
	 * The path is built once per onCreate from the current time, so every capture on the same
	 * screen writes to the same file.
	 */
	private static String			current_tmp_path = "";
	
	private int						capture_orientation_;
	
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at that instance, so
	 * updateAfterSync acts only on a live activity.
	 */
	private static Context			context_;
	private UpdateEngine			uengine_;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		GroceryGadgetLog.Log(CLASSNAME + " onCreate()  Start");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.screen_camera);
		preview = new Preview(this);
		((FrameLayout) findViewById(R.id.preview)).addView(preview);
		capture_image = (ImageView) findViewById(R.id.camera_img);
		button_capture = (Button) findViewById(R.id.bt_capture_img);
		button_save = (Button) findViewById(R.id.bt_save_img);
		button_cancel = (Button) findViewById(R.id.bt_cancel_img);
		
		current_tmp_path = "/sdcard/" + String.valueOf(System.currentTimeMillis()) + ".jpg";

		button_capture.setEnabled(true);
		button_cancel.setEnabled(true);
		button_save.setEnabled(false);

		// Runs on the main thread, where the worker threads hand back control; each message
		// dismisses DLG_WAIT because each button shows it before starting its thread.
		handler_ = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case MSG_PICTURE_TAKEN:
						dismissDialog(DLG_WAIT);	
						button_save.setEnabled(true);
						button_capture.setEnabled(true);
						break;
					case MSG_PICTURE_SAVED:
						dismissDialog(DLG_WAIT);	
						Intent intent = new Intent();
						intent.setData(uri_path);	
						intent.setAction(Intent.ACTION_INSERT);
						setResult(RESULT_OK, intent);
						finish();
						break;
					default:
					
				}
				
			}
		};
		
		button_capture.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The dialog stays up until jpegCallback sends MSG_PICTURE_TAKEN, and disabling
				// the button is posted to the main thread because views cannot be changed from the
				// worker.
				showDialog(DLG_WAIT);
				new Thread(new Runnable() 
				{
					public void run() 
					{
						handler_.post(new Runnable() {

							public void run() {
								button_capture.setEnabled(false);
							}
						});
						// Only the JPEG callback is passed, and capture_orientation_ is recorded
						// as soon as the call returns, so it holds the device angle at capture
						// time rather than when the data arrives.
						preview.camera.takePicture(null, null, jpegCallback);				
						capture_orientation_ = orientation_;					
					}
				}).start();
			}
		});

		
		button_save.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
						
				showDialog(DLG_WAIT);
				new Thread(new Runnable() 
				{
					public void run() 
					{
						saveImage();
					}
				}).start();
				
			}
		});

		button_cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		
		// Reports 0 to 359 degrees, or ORIENTATION_UNKNOWN (-1) when the device lies flat;
		// saveImage uses this value to decide whether to rotate.
		o_listener_ = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			public void onOrientationChanged(int orientation) {
				Log.v("onOrientationChanged", "orientation is " + orientation);
				orientation_ = orientation;
			}
		};
		if (o_listener_.canDetectOrientation()) {	// if we can't detect orientation, don't enable the OrientationEventListener
			o_listener_.enable();
		}		

		context_ = this;
		
		uengine_ = UpdateEngine.getInstance();

		
	}

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		public void onPictureTaken(byte[] data, Camera camera) {
			 FileOutputStream outStream = null;

			 try {
				 // Removes the previous capture before the file object is recreated for the same
				 // path.
				 if (tmp_file != null) {
					 try {
						 tmp_file.delete();
					 } catch (SecurityException e) {
						 GroceryGadgetLog.Log("ERROR: " + CLASSNAME +" onPictureTaken() delete file failed" + e.toString());
						 button_save.setEnabled(true);
						 camera.startPreview();
						 e.printStackTrace();
					 }
				 }
				 
				 try {
					 tmp_file = new File(current_tmp_path);
				 } catch (Exception e) {
					 GroceryGadgetLog.Log("ERROR: " + CLASSNAME +" onPictureTaken() new File failed" + e.toString());
					 camera.startPreview();
					 e.printStackTrace();
				 }

				 outStream = new FileOutputStream(tmp_file); 
				 outStream.write(data);
				 
				 capture_image.setAdjustViewBounds(false);
				 capture_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				 capture_image.setPadding(2, 2, 2, 2);
				 
				 // Until a save succeeds, the result Uri is just the file path.
				 uri_path = Uri.parse(current_tmp_path);
				 
				 BitmapFactory.Options options = new BitmapFactory.Options();
				 // This first pass fills options.outWidth without allocating pixels, and the width
				 // it reads sets the sample size for the real decode.
				 options.inJustDecodeBounds = true;
				 BitmapFactory.decodeFile(current_tmp_path, options);

				 WindowManager win = getWindowManager();
				 Display disp = win.getDefaultDisplay();
				 int width = disp.getWidth();
				 // Integer division happens before rounding: a 2048-pixel-wide JPEG on a 480-pixel
				 // display gives 2048/480 = 4, so every fourth pixel is loaded, while a picture
				 // narrower than the screen gives 0, which BitmapFactory treats as 1.
				 int scale = Math.round(options.outWidth / width);

				 BitmapFactory.Options options1 = new BitmapFactory.Options();
				 options1.inSampleSize = scale;

				 Bitmap bmp = BitmapFactory.decodeFile(current_tmp_path, options1);

				 if (bmp != null) {
					 capture_image.setImageBitmap(bmp);
				 }
				 outStream.flush();
				 outStream.close();
				 
				 // takePicture stops the preview, so it is restarted here and on each caught error
				 // for the next capture.
				 camera.startPreview();
				 
			 } catch (FileNotFoundException e) {
				 GroceryGadgetLog.Log("ERROR: " + CLASSNAME +" onPictureTaken() FileNotFoundException exception" + e.toString());
				 camera.startPreview();
				 e.printStackTrace();
			 } catch (IOException e) {
				 GroceryGadgetLog.Log("ERROR: " + CLASSNAME +" onPictureTaken() IOException exception" + e.toString());
				 camera.startPreview();
				 e.printStackTrace();
			 } finally {
				 if (outStream != null) {
					 try {
						 outStream.close();
					 } catch (IOException e) {
						 e.printStackTrace();
					 }
				 }
			 }
			 // Also sent after a logged FileNotFoundException or IOException, so the wait dialog
			 // is dismissed and capture is re-enabled in those cases too.
			 handler_.sendEmptyMessage(MSG_PICTURE_TAKEN);
		}
	};
	
	
	/**
	 * Checks that the product, its entry on the shopping list and the list itself still exist,
	 * using ids from ProductDetailsActivity, and cancels this screen with the CloseKey extra set
	 * to true when any query finds no row. It does nothing while no instance is alive.
	 */
	public static void updateAfterSync()
	{
		Log.w("CAMERA", "UPDATE AFTER SYNC");
		Intent i = new Intent();
		i.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);
		
		if(context_ != null)
		{
			Cursor c = context_.getContentResolver().query(Products.CONTENT_URI,
					new String[] { BaseColumns._ID, "name", }, 
						BaseColumns._ID + "=" + ProductDetailsActivity.getProductId(),
						null, null);	
			
			if(c == null || c.getCount() <= 0)
			{
				((CameraActivity)context_).setResult(RESULT_CANCELED, i);
				((CameraActivity)context_).finish();
			}
			if (c != null)
				c.close();
			
			c = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI,
					new String[] { BaseColumns._ID, }, 
						"shoppingList" + "=" + ProductDetailsActivity.getListId() + " AND " +
						"item" + "=" + ProductDetailsActivity.getProductId(),
						null, null);	
			
			if(c == null || c.getCount() <= 0)
			{
				((CameraActivity)context_).setResult(RESULT_CANCELED, i);
				((CameraActivity)context_).finish();
			}
			if (c != null)
				c.close();
			
			c = context_.getContentResolver().query(ShoppingLists.CONTENT_URI,
					new String[] { BaseColumns._ID, "name", }, 
						BaseColumns._ID + "=" + ProductDetailsActivity.getListId(),
						null, null);	
			
			if(c == null || c.getCount() <= 0)
			{
				((CameraActivity)context_).setResult(RESULT_CANCELED, i);
				((CameraActivity)context_).finish();
			}
			if (c != null)
				c.close();	
			

		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops sensor updates so orientation_ is no longer written after the activity is gone.
		o_listener_.disable();
		if (context_ == this)
			context_ = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, GroceryGadgetApplication.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		
		// Resets only if the value is still the one onResume set, leaving alone any value another
		// activity set in between.
		if(uengine_.getForegroundActivity() == 9)
			uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);
		Log.w("CAMERA", "ON STOP");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		uengine_.setForegroundActivity(9);
		Log.w("CAMERA", "ON RESUME");
	}

	/**
	 * Returns a new bitmap turned 90 degrees clockwise, so width and height swap: 640x480 becomes
	 * 480x640.
	 */
	private Bitmap rotateImage (Bitmap bmp) {
		int bmp_w = bmp.getWidth();
		int bmp_h = bmp.getHeight();

		Matrix mtx = new Matrix();
		mtx.postRotate(90);
		return Bitmap.createBitmap(bmp, 0, 0, bmp_w, bmp_h, mtx, true);

	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DLG_WAIT:
				dialog = createWaitDialog();
				break;
		}
		return dialog;
	}
	
	private Dialog createWaitDialog() {
		Dialog wait = new ProgressDialog(this);
		((AlertDialog) wait).setMessage(getString(R.string.msg_wait_short));
		((ProgressDialog) wait).setIndeterminate(true);
		// Not cancelable, so the user cannot dismiss it while a worker thread is running; only the
		// handler dismisses it.
		wait.setCancelable(false);
		return wait;
	}
	
	private void saveImage () {
		boolean is_rotated; 
		
		// Readings from 180 through 359 keep the decoded bitmap as it is, and anything lower,
		// including -1 for unknown, gets rotated by 90 degrees.
		is_rotated = (capture_orientation_ >= 180);
		Bitmap rotatedBMP = null;
		
		try {
				
			// All buttons are disabled while saving so another capture cannot overwrite the
			// temporary file mid-decode.
			handler_.post(new Runnable() {

				public void run() {
					button_capture.setEnabled(false);
					button_cancel.setEnabled(false);
					button_save.setEnabled(false);
				}
			});
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// As in jpegCallback, this first decode only reads the bounds into options for the
			// scale below.
			options.inJustDecodeBounds = true;

			try {

				bmp_ = BitmapFactory.decodeFile(current_tmp_path, options);

				if(!is_rotated)
					rotatedBMP = rotateImage(bmp_);

			} catch (Exception e) {
				GroceryGadgetLog.Log("ERROR: CameraActivity button_save.onClick() decodeFile failed: " + e.toString());
				e.printStackTrace();
			} finally {
				// Re-enables saving and capture and restarts the preview once the first decode
				// step ends, whatever its outcome.
				handler_.post(new Runnable() {

					public void run() {
						button_save.setEnabled(true);
						preview.camera.startPreview();
						button_capture.setEnabled(true);
					}
				});
				
			}

			WindowManager win = getWindowManager();
			Display disp = win.getDefaultDisplay();
			int width = disp.getWidth();
			// Same downsampling rule as jpegCallback: the picture width is divided by the display
			// width with integer division.
			int scale = Math.round(options.outWidth / width);
			BitmapFactory.Options options1 = new BitmapFactory.Options(); 
			options1.inSampleSize = scale;
			
			try {
								
				bmp_ = BitmapFactory.decodeFile(current_tmp_path, options1);

				if(!is_rotated)
					rotatedBMP = rotateImage(bmp_);

				
			} catch (OutOfMemoryError e) {
				GroceryGadgetLog.Log("ERROR: CameraActivity button_save.onClick() decodeFile failed: " + e.toString());
				e.printStackTrace();
			} finally {
				handler_.post(new Runnable() {

					public void run() {
						button_save.setEnabled(true);
						preview.camera.startPreview();
						button_capture.setEnabled(true);
					}
				});
			}

			// Inserts either bmp_ or its rotated copy and returns the new content Uri as a string,
			// or null on failure; in that case uri_path keeps the file path and the temporary file
			// is not deleted.
			String capturedImage = MediaStore.Images.Media.insertImage(getContentResolver(), is_rotated ? bmp_ : rotatedBMP, null, null);

			if (capturedImage != null)
				uri_path = Uri.parse(capturedImage); 

			if (capturedImage != null)
				tmp_file.delete();
		} 

		catch (Exception e) {
			GroceryGadgetLog.Log("ERROR: " + CLASSNAME +" button_save.onClick() " + e.toString());
			e.printStackTrace();
		}
		finally {
			// Posted from finally so the handler dismisses the dialog and returns RESULT_OK with
			// uri_path even when saving threw.
			handler_.sendEmptyMessage(MSG_PICTURE_SAVED);
		}
	}


/**
 * Ties the camera's lifetime to its surface: created opens the camera, changed configures it and
 * starts the preview, and destroyed stops and releases it.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback {
	public Camera camera;
	SurfaceHolder mHolder;

	Preview(Context context) {
		super(context);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);   
	}

	/**
	 * If setPreviewDisplay fails, the camera is released and left null, which makes surfaceChanged
	 * and surfaceDestroyed return early.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			GroceryGadgetLog.Log("ERROR: " + CLASSNAME +" surfaceCreated() IOException exception" + e.toString());
			camera.release();
			camera = null;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.
		// Because the CameraDevice object is not a shared resource, it's very
		// important to release it when the activity is paused.
		if (camera == null)
			return;
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Now that the size is known, set up the camera parameters and begin
		// the preview.
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();

		// The surface's w and h are replaced by the camera's current preview size when it reports
		// one, so setPreviewSize applies a size the camera already uses rather than the view's
		// dimensions.
		Camera.Size previewSize = parameters.getPreviewSize();
		if ( previewSize != null ) {
			h = previewSize.height;
			w = previewSize.width;
		}

		parameters.setPictureFormat(PixelFormat.JPEG); 
		parameters.setPreviewSize(w, h);

		camera.setParameters(parameters);
		camera.startPreview();
	}

}
}
