/*
 * Lists each folder found under the card root that directly holds .jpg files, each row showing the
 * folder path, its file count and a thumbnail of its first file, and lets the user pick one to
 * open in ImagesGallery. The adapter builds its whole folder list once, in its constructor,
 * through a recursive FileSysSearcher walk. A tapped row's ListFiles goes into a static field
 * before the gallery starts, and the gallery reads it in its own onCreate, so that order must
 * hold. When the gallery returns RESULT_OK, its URI and action are passed on as this activity's
 * result.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 	Provide interface for screen with list of folders on device and num images.
 * 
 *
 */

public class ImageListFolderActivity extends ListActivity {

	private static final String CLASSNAME = "ImageListFolderActivity";
	/**
	 * Request code matched in onActivityResult to recognise the result of the gallery started from
	 * a row tap.
	 */
	private static final int REQUEST_GALLERY_KEY = 0x0201;
	private ListFolderAdapter mAdapter;
	/**
	 * Static so ImagesGallery can read it through getCurrentFolderFilesList without an Intent
	 * extra; it holds the row tapped last and is null until the first tap.
	 */
	private static ListFiles current_folder_files_list_;

	
	@Override
	public void onResume()
	{
		super.onResume();

		SharedFunction.setOrientation(this);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		GroceryGadgetLog.Log(CLASSNAME + " onCreate()  Start");
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
    	setContentView(R.layout.screen_list_images);
    	LinearLayout profile = (LinearLayout) findViewById(R.id.LLProfile);
    	// View.GONE takes the profile section out of the layout entirely, so it also takes up no
    	// space.
    	profile.setVisibility(View.GONE);
    	// Building the adapter runs the whole file-system search synchronously, so onCreate
    	// returns only after every folder has been scanned.
    	mAdapter = new ListFolderAdapter(this);
    	setListAdapter(mAdapter);
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Must be stored before startActivityForResult, because ImagesGallery fetches it in its
		// onCreate.
		current_folder_files_list_ = mAdapter.getCurrentListFilesByPos(position);

		Intent intent = new Intent(this, ImagesGallery.class);
		startActivityForResult(intent, REQUEST_GALLERY_KEY);
	}
	
	public static ListFiles getCurrentFolderFilesList(){
		
		return current_folder_files_list_ ;
	}
	
	 @Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

   	super.onActivityResult(requestCode, resultCode, data);
	
   	switch (requestCode) {
    	
    		case REQUEST_GALLERY_KEY:
   			// A cancelled gallery leaves this screen open so the user can choose another folder.
   			if (resultCode == RESULT_CANCELED) { break; }
	 			if (Activity.RESULT_OK == resultCode) {
	 				Uri uri = data.getData();
	 				String action = data.getAction();
	 				// Pass result back to caller.
	 				Intent intent = new Intent();
	 				intent.setData(uri);
	 				// ImagesGallery sets ACTION_EDIT on its result, so from that path the else
	 				// branch is taken; ACTION_INSERT is kept only when the returned intent carries
	 				// it.
	 				if (action.equals(Intent.ACTION_INSERT)) {
	 					intent.setAction(Intent.ACTION_INSERT);
	 				}
	 				else {
	 					intent.setAction(Intent.ACTION_EDIT);
	 				}
	 				setResult(Activity.RESULT_OK, intent);
	 				finish();
	 				break;
	 			}
	 	}
	 }
	 
	 
	/**
	 *  Searcher and saver data 
	 *  ArrayList<ListFiles> ListObj
	 *        
	 */
	 
	public class FileSysSearcher{
			
			File start_folder;
			ArrayList<ListFiles> ListObj = new ArrayList<ListFiles>();
	
			public ArrayList<ListFiles> startSearch(){

				// The walk first collects every subfolder at any depth, then the start folder
				// itself is checked and added last, so it appears after all of its descendants.
				start_folder = new File("sdcard//");		
				Inflate(start_folder);
				ArrayList<String> list_files = new ArrayList<String>();
				ListFiles folderObj = new ListFiles();
				if (getFileListByMask(start_folder, ".jpg", list_files) ){
					folderObj.setFiles(list_files);
					folderObj.setFolder(start_folder);
					ListObj.add(folderObj);
				} 
				
				return ListObj;
			}
			
			/**
			 * Appends to return_files_list the path of each entry whose name ends with mask,
			 * matched case-sensitively, and returns true only when the list ends up non-empty. A
			 * null listFiles result, as for a path that is not a readable directory, returns false
			 * without touching the list.
			 */
			private boolean getFileListByMask(File folder, 
														String mask, 
														ArrayList<String> return_files_list){

				boolean found = false;
				File[] list = folder.listFiles(); 
				String name_file;
				int start;
				
				if (list != null ){
				
					for (int i = 0; i < list.length; i++) {
	
						name_file = list[i].getName();    		
						// For "a.jpg" and ".jpg", start is 5 - 4 = 1 and the suffix matches; a
						// name shorter than the mask gives a negative start, for which startsWith
						// returns false.
						start = name_file.length() - mask.length();
						if (name_file.startsWith(mask,start) ){
							return_files_list.add(list[i].getPath());
						}
					}
				} else {

					return found;
				}
					
				if (!return_files_list.isEmpty()){ found = true; }
				return found;
			}

			
			/**
			 * Same contract as getFileListByMask, but collects the direct subdirectories instead
			 * of matching files.
			 */
			private boolean getListFolder(File parent_folder, 
													ArrayList<File> return_folders_list){

				boolean found = false;
				File[] list = parent_folder.listFiles(); 
				
				if (list != null){

					for (int i = 0; i < list.length; i++) {
	
						if (list[i].isDirectory()) {
							return_folders_list.add(list[i]);
						} 
					} 
				} else {

					return found;
				}

				if (!return_folders_list.isEmpty()){ found = true; }
				return found;
			}
			
			
			/**
			 * Depth-first pre-order walk: a subfolder is added, if it holds matches, before its
			 * own subfolders are visited, so a parent always comes before its children in ListObj.
			 * Each call has its own folders list, consumed from the front.
			 */
			private void Inflate(File parent_folder){
					
	    		ArrayList<File> folders = new ArrayList<File>();
	    		if (getListFolder(parent_folder, folders) ){

		    		while ( folders.size()>0 ){

		    			// Getting list file by mask.  
		    			ArrayList<String> list_files = new ArrayList<String>();
		    			if (getFileListByMask(folders.get(0), ".jpg", list_files) ){

		    				ListFiles folderObj = new ListFiles();
		    				folderObj.setFolder(folders.get(0));
		    				// setFiles empties list_files, which is why a fresh list is made on
		    				// each pass.
		    				folderObj.setFiles(list_files);
		    				ListObj.add(folderObj);
		    				
		    				Iterator<ListFiles> it = ListObj.iterator();
		    				it.next();
		    			} 
		    			
		    			// next level
		    			Inflate(folders.get(0));
				    		
		    			// delete after is processed
		    			folders.remove(0);
		    		} 				
	    		} else {

	    			return;
	    		}
	    }
			
	}

	/**
	 * 	 Encapsulates info of a list files in one folder. 
	 */
	public class ListFiles{
				
			private String folder_;
			private ArrayList<String> listFiles_;
			

			public void setFolder(File folder){
				
				folder_ = new String(folder.toString());		
			}
			
			
			/**
			 * Moves rather than copies: entries are appended in order and removed from files_list,
			 * leaving the caller's list empty afterwards.
			 */
			public void setFiles(ArrayList<String> files_list){
				
				listFiles_ = new ArrayList<String>(files_list.size());
			
				while(files_list.size()>0){
										
					listFiles_.add(files_list.get(0));
					files_list.remove(0);
				}
			}
			

			public String getFolder(){
								
				return folder_;			
			}

			
			/**
			 * Throws IndexOutOfBoundsException for a position outside 0 to getCountFiles() - 1.
			 */
			public String getFilePathByPosition(int position){

				String file;
				file = listFiles_.get(position);
				return file;	
			}
 
			
			public int getCountFiles(){
			
				return listFiles_.size();
			}
			
	}
	
	/**
	 *	  The ArrayList<ListFiles> list_ is filled with the help
	 *	of inner class FileSysSearcher
	 *     
	 */
	
	public class ListFolderAdapter extends BaseAdapter {

		/**
		 * Cached once from list_ in the constructor; the folders are never re-scanned, so new ones
		 * appear only when the activity is created again.
		 */
		private int count_ = 0;
		private ArrayList<ListFiles> list_ = new ArrayList<ListFiles>();
		Context mContext;
		LayoutInflater inflater_;
		
		public ListFolderAdapter(Context context) {

			FileSysSearcher search = new FileSysSearcher();
			list_ = search.startSearch();
			count_ = list_.size();
			inflater_ = LayoutInflater.from(context);
			mContext = context;
		}

		
		/**
		 * pos is the ListView row, which equals the index into list_ because getView uses the same
		 * index.
		 */
		public ListFiles getCurrentListFilesByPos(int pos){
			
			ListFiles obj = list_.get(pos);
			return obj;
		}
		
		
		@Override
		public int getCount() {

			return count_;
		}

		@Override
		public Object getItem(int position) {
		
			// Returns the position itself, boxed, not the ListFiles; callers use
			// getCurrentListFilesByPos for the data.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ListFiles obj = list_.get(position);
			String file_path = obj.getFilePathByPosition(0);
			String folder = obj.getFolder() + " (" + String.valueOf(obj.getCountFiles()) + ")"; 
			Bitmap bmp = null;
			

			BitmapFactory.Options options = new BitmapFactory.Options();
	        // inJustDecodeBounds makes the first decode read only the image size into
	        // options.outWidth without allocating pixels, so bmp stays null here.
	        options.inJustDecodeBounds = true;
	        System.gc();
	        try {
	        	bmp = BitmapFactory.decodeFile(file_path, options);
	        } catch (Exception e){
				
	        	GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " ListFolderAdapter.getView(): 1 BitmapFactory.decodeFile(file_path,options) failed: file_path = " + file_path + ": " + e.toString());
				e.printStackTrace();
			}
		
			WindowManager win = getWindowManager(); 
			Display disp = win.getDefaultDisplay();
			int width = disp.getWidth()/2;
 			// Integer division happens before Math.round, so the result is truncated: a
 			// 2000-pixel-wide photo on a 480-pixel display gives width 240 and scale 2000 / 240 =
 			// 8.
 			int scale = Math.round(options.outWidth/width);
 					
 			options = new BitmapFactory.Options();  // reset
			// With inSampleSize 8 only one pixel in eight is kept on each axis, so the 2000-pixel
			// photo comes out 250 wide, near the half-screen target.
			options.inSampleSize = scale;
			System.gc();
	        try {
	        	bmp = BitmapFactory.decodeFile(file_path, options);
	        } catch (OutOfMemoryError  e){
				
	        	GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " ListFolderAdapter.getView(): 2 BitmapFactory.decodeFile(file_path,options) failed: file_path = " + file_path + ": " + e.toString());
				e.printStackTrace();
			}
			
			// convertView is not reused: each call inflates a new row and decodes the file again.
			View view = inflater_.inflate(R.layout.image_list_item, parent, false);
			TextView text_item = (TextView) view.findViewById(R.id.txt_list_photo);
			ImageView image_item = (ImageView) view.findViewById(R.id.img_list_photo);		
			image_item.setImageBitmap(bmp);
			text_item.setText(folder);
			
			return view;
		}

	}

}
