package com.soldevel.android.grocerygadget.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An adapter for a list of {@link MenuItem} items so that they can be rendered in context menus.
 */
public class ContextMenuAdapter extends BaseAdapter  {
	
	/**
	 * Adapter for context-menu dialogs; each row is a single TextView showing an optional left
	 * icon and an optional right check image.
	 */
	private final LayoutInflater				item_inflater_;
	private final ArrayList<MenuItem>			items_;

	/**
	 * An item for the context menu dialog adapter.
	 */
	public static class MenuItem {
		private final int				id_;
		private final CharSequence		text_;	// The display text.
		private final int				color_;	// Color
		private final Drawable			image_;	// The optional icon.
		private final Drawable          check_image_; // Selection image  

		/**
		 * A resourceId_image of -1 means no icon. The colour is stored but not applied by getView.
		 */
		public MenuItem( int id, Resources res, int resourceId_text, int resourceId_image ) {
			id_ = id;
			text_  = res.getString( resourceId_text );
			color_ = android.R.color.white;
			if ( resourceId_image != -1 )
				image_ = res.getDrawable( resourceId_image );
			else
				image_ = null;
			check_image_ = null;
		}
		
		public MenuItem( int id, Resources res, int resourceId_text, int resourceId_image, int id_colorBackground ) {
			id_ = id;
			text_  = res.getString( resourceId_text );
			color_ = id_colorBackground;
			if ( resourceId_image != -1 )
				image_ = res.getDrawable( resourceId_image );
			else
				image_ = null;
			check_image_ = null;
		}
		
		/**
		 * Selectable items get the check image on the right and never an icon.
		 */
		public MenuItem( int id, Resources res, String sText, boolean bSelectable) {
			id_ = id;
			text_ = sText;
			color_ = android.R.color.white;
			if(bSelectable) {
				check_image_ = res.getDrawable(android.R.drawable.presence_invisible);
			} else {
				check_image_ = null;
			}
			image_ = null;
		}
		
		public int getId() {
			return id_;
		}

		public CharSequence getTitle() {
			return text_;
		}

		public Drawable getDrawable() {
			return image_;
		}
	}

	/**
	 * Construct a new adapter from the specified collection of MenuItems.
	 * @param context The application Context in which we are showing the adapter. 
	 * @param source The source collection of MenuItems.
	 */
	public ContextMenuAdapter( Context context, Collection<? extends MenuItem> source ) {
		item_inflater_ = LayoutInflater.from(context);
		items_= new ArrayList<MenuItem>();
		// The source is copied into the adapter's own list, so later changes to the collection do
		// not change the menu.
		items_.addAll(source);
	}

	public int getCount() {
		return items_.size();
	}

	public Object getItem(int position) {
		return items_.get(position);
	}

	/**
	 * Returns the row position, not MenuItem.getId().
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = (MenuItem)getItem(position);
		// Pull a new TextView instance from the inflater if required.
		if ( convertView == null )
			convertView = item_inflater_.inflate( R.layout.context_menu_item, parent, false );
		// Assumes the context_menu_item layout's root view is a TextView.
		TextView itemView = (TextView)convertView;
		// The tag lets click handlers recover the MenuItem from the row view.
		itemView.setTag(item);
		itemView.setText(item.text_);
		itemView.setCompoundDrawablesWithIntrinsicBounds( item.image_, null, item.check_image_, null );
		return convertView;
	}
}
