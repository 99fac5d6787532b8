/*
 * Shows the image files of the folder chosen in ImageListFolderActivity as a thumbnail grid and
 * returns the tapped file's path as the result. The folder is read from that activity's static
 * field in onCreate, before the adapter that depends on it is created. Each getView starts an
 * ImageLoader thread that decodes the file in the background and posts the bitmap with its target
 * view to handler_, which applies it on the main thread.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;

import java.lang.ref.WeakReference;

/**
 * 	Provide interface for screen with images on device OS.
 * 
 * 
 */

public class ImagesGallery extends Activity {

	private static final String CLASSNAME = "ImagesGallery";
	/**
	 * Message code handled by handler_; ImageLoader posts it with a LoaderResult as msg.obj.
	 */
	private static final int MSG_IMAGE_LOAD_COMPLETE = 0x100;

	/**
	 * The folder chosen before this activity started; getView and onItemClick both index it by
	 * grid position.
	 */
	private static ImageListFolderActivity.ListFiles current_folder_files_list_;
	private Handler handler_;
	private GridView gridview;
	private boolean is_on_scroll = false;

	

	@Override
	public void onResume()
	{
		super.onResume();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		GroceryGadgetLog.Log(CLASSNAME + " onCreate()  Start");
		
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.screen_photo_list);
	
		current_folder_files_list_ = ImageListFolderActivity.getCurrentFolderFilesList();
		
		// Created in onCreate on the main thread, so handleMessage runs there, where the ImageView
		// may be touched.
		handler_ = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
                 
                    case MSG_IMAGE_LOAD_COMPLETE:
                    	
		                    	LoaderResult res = (LoaderResult)msg.obj;
		                    	ImageView v = res.imageview_;
		                    	Bitmap bm = res.bitmap_;
		                    	
		                    	// The view is null when its weak reference was cleared before
		                    	// decoding ended, and the bitmap is null when decoding failed;
		                    	// either way the cell is left as it is.
		                    	if ( v!=null && bm!=null ){
		                    		v.setMaxHeight(30);
		                    		v.setMaxWidth(30);
		                    		v.setImageBitmap(bm);
		                    	}      

		                    	break;
                   }
			}
		};

		gridview = (GridView) findViewById(R.id.gridview);
    	gridview.setAdapter(new ImageAdapter(this));
    	
    	gridview.setOnItemClickListener(new OnItemClickListener() {
			
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

       	 	// position is the same index the adapter used, so the tapped cell's file path is
       	 	// returned, parsed as a URI with no scheme.
       	 	Uri uri = Uri.parse(current_folder_files_list_.getFilePathByPosition(position));
       	 	Intent intent = new Intent();
       	 	intent.setData(uri);
       	 	intent.setAction(Intent.ACTION_EDIT);
       	 	// The result goes to ImageListFolderActivity.onActivityResult, which passes it on to
       	 	// its own caller.
       	 	setResult(Activity.RESULT_OK, intent);
       	 	finish();
       	 }
    	});
    	
    	// The adapter implements OnScrollListener, so the cast is of the same object given to
    	// setAdapter.
    	gridview.setOnScrollListener( (OnScrollListener)gridview.getAdapter() );
	}
	
	
	public class ImageAdapter extends BaseAdapter implements OnScrollListener {

		private Context mContext;
		private static final int padding = 4;
		private int size;
		private int count;
		private int orientation_;
		private Options options_;
		
		public ImageAdapter(Context c) {
			mContext = c;
		
			// onCreate has already locked the orientation to portrait, so the width branch is the
			// one taken here.
			orientation_ = ((Activity) mContext).getRequestedOrientation();	 
			WindowManager win = getWindowManager(); 
			Display disp = win.getDefaultDisplay();
			
			if (orientation_ == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				
				size = disp.getHeight()/3 - padding*2;
			} else {
				
				// On a 480-pixel-wide display: 480 / 3 - 4 * 2 = 152 pixels per cell side, leaving
				// room for three columns with padding.
				size = disp.getWidth()/3 - padding*2;
			}
			
			count = current_folder_files_list_.getCountFiles();

			options_ = new BitmapFactory.Options();
			// Every loader shares this Options object; inSampleSize 10 keeps one pixel in ten on
			// each axis, so a 2000 by 1500 photo comes out 200 by 150. inPurgeable lets the system
			// reclaim the pixel memory.
			options_.inSampleSize = 10;
			options_.inPurgeable = true;
		}

		public int getCount() {

			return count;
		}

		public Object getItem(int position) {
			
			return position;
		}

		public long getItemId(int position) {
			
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
	
			ImageView imageView;
			String file_path = current_folder_files_list_.getFilePathByPosition(position);
			if (convertView == null) { 
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ScaleType.FIT_XY);
				imageView.setPadding(padding, padding, padding, padding);
				imageView.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.gallery_thumb));
			} else {
				imageView = (ImageView)convertView;
			}
				
			// A new thread starts for each getView call, including repeat calls for the same
			// position while scrolling.
			ImageLoader loader = new ImageLoader(file_path, imageView, options_);
			loader.setPriority(4);
			loader.start();
			
			return imageView;	
		}
		
	
		@Override
		public void onScroll(
				AbsListView view,
				int firstVisibleItem,
				int visibleItemCount,
				int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// 2 is AbsListView.SCROLL_STATE_FLING, so is_on_scroll is true only while the grid is
			// flinging.
			if (scrollState == 2) {

				is_on_scroll = true;

			} else {

				is_on_scroll = false;
			}

		}

		@Override
		public int getItemViewType(int position) {
			// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, which tells the grid not to recycle these
			// views.
			return -1;
		}

	}

	
	private class ImageLoader extends Thread {

		/**
		 * The weak reference lets a cell's ImageView be collected while its decode is still
		 * running.
		 */
		private final WeakReference<ImageView> im_ref;
		private String path_;
		private Options options_;
		
		
		public ImageLoader(String path, ImageView v, Options options) {

			path_ = path;			
			im_ref = new WeakReference<ImageView>(v);
			options_ = options;
		}

		@Override
		public void run() {
	
				try {
					// An OutOfMemoryError here is caught below and no message is sent, so the cell
					// keeps whatever image it had.
					Bitmap bitmap = BitmapFactory.decodeFile(path_, options_);			
					ImageView r_v = null;
					
					if (im_ref != null) {					
						r_v = im_ref.get(); 			
					}
					
					Message msg = handler_.obtainMessage(MSG_IMAGE_LOAD_COMPLETE,
								      new LoaderResult( bitmap, r_v ) );
	                handler_.sendMessage(msg);
	                
				} catch (OutOfMemoryError e) {

					e.printStackTrace();
				}
			}
	}

	
	/**
	 * Carries a decoded bitmap and its target view from a loader thread to handler_ in one message
	 * object.
	 */
	class LoaderResult{
			
			public Bitmap bitmap_;
			public ImageView imageview_;
			
			LoaderResult(Bitmap bm, ImageView im){
	
				bitmap_ = bm;
				imageview_ = im;
			}	
			
	}
}
