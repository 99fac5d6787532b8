package com.soldevel.android.grocerygadget.barcode;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.app.HandleDecode;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The built-in barcode scanner, started with the action
 * com.soldevel.android.grocerygadget.barcode.SCAN. Camera preview frames are decoded one at a time
 * with ZXing, for the product formats EAN-13, EAN-8, UPC-A and UPC-E. A barcode read is handed to
 * HandleDecode: with isAdd it is put on the list list_id (store id_store), otherwise it is checked
 * for the product targetId. HandleDecode answers through handler_: return_scan_result carries the
 * result Intent (SCAN_RESULT, SCAN_RESULT_FORMAT and, when the lookup found one, SCAN_RESULT_NAME),
 * which is returned with RESULT_OK; restart_preview scans again. With the multiscan box checked
 * the screen stays open after each barcode and shows what was done with it.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private static final String CLASSNAME = "CaptureActivity";
	
	// Dialog HandleDecode shows while it looks a barcode up
	private static final int DLG_WAITING = 8;
	
	private static final long RESULT_DISPLAY_DURATION = 1500L;
	private static final int BEEP_DURATION = 200;
	private static final long VIBRATE_DURATION = 200L;
	
	// Set by the caller before the scanner is started
	public static boolean isAdd = false;
	public static long targetId = -1;
	public static long list_id = -1;
	public static int id_store = 1;
	// Set by HandleDecode when the barcode read belongs to no product yet
	public static boolean is_add_for_barcode_final = false;
	
	/**
	 * The most recently created instance; updateAfterSync casts it back to CaptureActivity.
	 */
	private static Context context_;
	private UpdateEngine uengine_;
	
	private SurfaceView preview_view_;
	private TextView status_view_;
	private CheckBox multiscan_;
	private TextView multiscan_text_;
	
	private Camera camera_;
	private int preview_width_;
	private int preview_height_;
	private boolean has_surface_ = false;
	// True while frames are decoded; false from a barcode read until the preview is restarted
	private boolean is_scanning_ = false;
	private MultiFormatReader reader_;
	private Handler handler_;
	private ToneGenerator tone_generator_;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		GroceryGadgetLog.Log(CLASSNAME + " onCreate()  Start");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Frames are decoded as the camera delivers them, in landscape, so the screen matches.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.capture);
		
		preview_view_ = (SurfaceView) findViewById(R.id.preview_view);
		status_view_ = (TextView) findViewById(R.id.status_down_view);
		multiscan_ = (CheckBox) findViewById(R.id.capture_multiscan);
		multiscan_text_ = (TextView) findViewById(R.id.multiscan_text_view);
		// Multiscan only applies when adding to a list.
		multiscan_.setVisibility(isAdd ? View.VISIBLE : View.GONE);
		
		SurfaceHolder holder = preview_view_.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		Vector<BarcodeFormat> formats = new Vector<BarcodeFormat>();
		formats.add(BarcodeFormat.EAN_13);
		formats.add(BarcodeFormat.EAN_8);
		formats.add(BarcodeFormat.UPC_A);
		formats.add(BarcodeFormat.UPC_E);
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		reader_ = new MultiFormatReader();
		reader_.setHints(hints);
		
		// The layout ids double as message codes, as HandleDecode sends them.
		handler_ = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case R.id.return_scan_result:
						setResult(RESULT_OK, (Intent) msg.obj);
						finish();
						break;
					case R.id.restart_preview:
						restartPreview();
						break;
					default:
						break;
				}
			}
		};
		
		context_ = this;
		uengine_ = UpdateEngine.getInstance();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		uengine_.setForegroundActivity(4);
		openCamera();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		is_scanning_ = false;
		closeCamera();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if(uengine_.getForegroundActivity() == 4)
			uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(tone_generator_ != null)
		{
			tone_generator_.release();
			tone_generator_ = null;
		}
		if(context_ == this)
			context_ = null;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case DLG_WAITING:
				ProgressDialog waiting = new ProgressDialog(this);
				waiting.setMessage(getString(R.string.msg_waiting_barcode));
				waiting.setIndeterminate(true);
				dialog = waiting;
				break;
		}
		return dialog;
	}
	
	/**
	 * Opens the camera and starts the preview. Without a surface yet, the preview runs without a
	 * display until surfaceCreated supplies one.
	 */
	private void openCamera()
	{
		try
		{
			camera_ = Camera.open();
			Camera.Size size = camera_.getParameters().getPreviewSize();
			preview_width_ = size.width;
			preview_height_ = size.height;
			if(has_surface_)
				camera_.setPreviewDisplay(preview_view_.getHolder());
			camera_.startPreview();
			restartPreview();
		}
		catch(Exception e)
		{
			// Camera.open() throws when the camera is in use and returns null without a back camera.
			GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " openCamera() failed: " + e.toString());
			closeCamera();
			status_view_.setText(R.string.msg_camera_framework_bug);
		}
	}
	
	private void closeCamera()
	{
		if(camera_ != null)
		{
			camera_.setPreviewCallback(null);
			camera_.stopPreview();
			camera_.release();
			camera_ = null;
		}
	}
	
	/**
	 * Hides the last multiscan message and asks the camera for the next frame.
	 */
	private void restartPreview()
	{
		multiscan_text_.setVisibility(View.INVISIBLE);
		status_view_.setText(R.string.msg_default_status);
		is_scanning_ = true;
		if(camera_ != null)
			camera_.setOneShotPreviewCallback(this);
	}
	
	/**
	 * Decodes one preview frame (NV21, preview size). Without a barcode the next frame is asked
	 * for; with one, scanning stops and the result goes to HandleDecode.
	 */
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if(!is_scanning_)
			return;
		
		Result raw = decode(data, preview_width_, preview_height_);
		if(raw == null)
		{
			if(camera_ != null)
				camera_.setOneShotPreviewCallback(this);
			return;
		}
		
		is_scanning_ = false;
		handleDecode(raw);
	}
	
	/**
	 * Returns the barcode in the luminance (Y) plane of the frame, or null when there is none.
	 */
	private Result decode(byte[] data, int width, int height)
	{
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try
		{
			return reader_.decodeWithState(bitmap);
		}
		catch(ReaderException e)
		{
			return null;
		}
		finally
		{
			reader_.reset();
		}
	}
	
	private void handleDecode(Result raw)
	{
		Log.v(CLASSNAME, "decoded " + raw.getBarcodeFormat() + " " + raw.getText());
		status_view_.setText(raw.getText());
		
		if(isAdd)
		{
			HandleDecode handle_decode = new HandleDecode(this, handler_, -1L, list_id, id_store);
			handle_decode.setMultiscan(multiscan_.isChecked());
			handle_decode.scanningForGroceriesList(raw, new Intent());
		}
		else
		{
			HandleDecode handle_decode = new HandleDecode(this, handler_, targetId, -1, -1);
			handle_decode.scanningForProductDetails(raw, new Intent());
		}
	}
	
	/**
	 * Called by HandleDecode in multiscan to show what was done with a barcode: quantity -1 for an
	 * item new on the list, -2 for a barcode that added nothing, otherwise the item's new
	 * quantity. is_added is true for a product that was already known. Scanning resumes once the
	 * message has been shown.
	 */
	public void startAnimation(int quantity, boolean is_added)
	{
		String message;
		if(quantity == -2)
			message = getString(R.string.msg_barcode_not_found);
		else if(quantity == -1)
			message = getString(R.string.msg_multiscan_new_item);
		else
			message = String.format(getString(R.string.msg_multiscan_add_item), quantity);
		
		multiscan_text_.setText(message);
		multiscan_text_.setVisibility(View.VISIBLE);
		Animation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setDuration(RESULT_DISPLAY_DURATION);
		multiscan_text_.startAnimation(fade);
		handler_.sendEmptyMessageDelayed(R.id.restart_preview, RESULT_DISPLAY_DURATION);
	}
	
	/**
	 * Called by HandleDecode in multiscan when a barcode added nothing.
	 */
	public void playBeepSoundAndVibrate()
	{
		if(tone_generator_ == null)
			tone_generator_ = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		tone_generator_.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION);
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}
	
	/**
	 * Closes the scanner with CloseKey=true when a sync has removed the list it adds to, or the
	 * product it reads a barcode for.
	 */
	public static void updateAfterSync()
	{
		Log.w("CAPTURE", "UPDATE AFTER SYNC");
		if(context_ == null)
			return;
		
		Cursor c;
		if(isAdd)
			c = context_.getContentResolver().query(ShoppingLists.CONTENT_URI,
					new String[] { BaseColumns._ID }, BaseColumns._ID + "=?",
					new String[] { String.valueOf(list_id) }, null);
		else if(targetId != -1)
			c = context_.getContentResolver().query(Products.CONTENT_URI,
					new String[] { BaseColumns._ID }, BaseColumns._ID + "=?",
					new String[] { String.valueOf(targetId) }, null);
		else
			return;
		
		if(c == null || c.getCount() <= 0)
		{
			Intent i = new Intent();
			i.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);
			((CaptureActivity)context_).setResult(RESULT_CANCELED, i);
			((CaptureActivity)context_).finish();
		}
		if(c != null)
			c.close();
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		if(!has_surface_)
		{
			has_surface_ = true;
			// A preview started without a display may be given one once.
			if(camera_ != null)
			{
				try
				{
					camera_.setPreviewDisplay(holder);
				}
				catch(IOException e)
				{
					GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " surfaceCreated() IOException exception" + e.toString());
				}
			}
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		has_surface_ = false;
	}
}
