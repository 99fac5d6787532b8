package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Collection;

/**
 * Builds a context-menu AlertDialog and passes the chosen MenuItem to an OnItemClickListener.
 */
public class ContextMenuDialog implements DialogInterface.OnClickListener {

	private final Context context_;
	private AlertDialog.Builder builder_;
	private OnItemClickListener onItemClickListner_;
	private ContextMenuAdapter adapter_ = null;
  

	public ContextMenuDialog( Context context ) {
		onItemClickListner_ = null;
		context_ = context;
		builder_ = new AlertDialog.Builder(context_);
		builder_.setInverseBackgroundForced(true);
		// Not cancelable unless setCancelable(true) is called.
		builder_.setCancelable(false);
	}

	public ContextMenuDialog setTitle( CharSequence title ) {
		builder_.setTitle(title);
		return this;
	}

	public ContextMenuDialog setTitle( int resourceId ) {
		builder_.setTitle(resourceId);
		return this;
	}

    
	/**
	 * Set a list of items to be displayed in the dialog as the content, you will be notified
	 * of the selected item via the MenuItem parameter in the OnItemClickListener.
	 * @param items The items to be displayed.
	 * @param listener The listener to notify of item selections.
	 * 
	 * @see ContextMenuAdapter.MenuItem
	 */
    public ContextMenuDialog setItems( Collection<? extends ContextMenuAdapter.MenuItem> items, OnItemClickListener listener ) {
    	adapter_ = new ContextMenuAdapter( context_, items );
    	builder_.setAdapter( adapter_, this );
    	// A null listener keeps the previously set one instead of clearing it.
    	if (listener != null)
    		onItemClickListner_ = listener;
        return this;
    }

    
	public ContextMenuDialog setCancelable(boolean isCancelable) {
		builder_.setCancelable(isCancelable);
		return this;
	}

    
	/**
	 * Creates an {@link android.app.AlertDialog} with the arguments supplied to this builder.
	 * 
	 * Calling this method does not display the dialog.
	 */
	public AlertDialog create () {
		return builder_.create();
	}

	/*
	 *  	Interface DialogInterface.OnClickListener
	 */
	// When an item in the listview is selected, get the object that is associated with that
	// item and call the listener with the selected item
	public void onClick(DialogInterface dialog, int which) {
		// "which" is the row position in adapter_. With no items set, the listener receives null.
		if( onItemClickListner_ != null ) {
			if (adapter_ != null) {
				onItemClickListner_.onItemClick((ContextMenuAdapter.MenuItem) adapter_.getItem(which));
			} else {
				onItemClickListner_.onItemClick(null);
			}	
		}
	}

    
	// Listener mechanism for the context menu.
    public interface OnItemClickListener {
		/**
		 * Notification of selection off context menu item.
		 * Called with "null" when no items have been set.
		 * @param item The item that was selected.
		 */
    	void onItemClick(ContextMenuAdapter.MenuItem item);

    }
}
