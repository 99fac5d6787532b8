/*
 * Gives every subclassed activity Flurry analytics and, in the free version, Kiip reward sessions.
 * onCreate attaches or recovers a headless Kiip fragment and seeds the map of recurrent moments.
 * onStart and onStop open and close the sessions. saveMoment reports a moment and hands any
 * returned poptart to onPoptart, which shows it through the fragment. onShow then registers this
 * activity as listener on the poptart's notification and modal. The fragment and the map are set
 * only when VERSION is the free value, so the Kiip paths depend on that version.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.util.AccountHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Modal;
import me.kiip.sdk.Notification;
import me.kiip.sdk.Poptart;

public class BaseActivity extends FragmentActivity implements
			Poptart.OnShowListener,
			Poptart.OnDismissListener,
			Modal.OnShowListener,
			Notification.OnClickListener,
			Notification.OnShowListener,
			Notification.OnDismissListener,
			Modal.OnDismissListener
{
	
	// LIFECYCLE CALLBACKS
		
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(GroceryGadgetApplication.VERSION == GroceryGadgetApplication.VERSION_FREE)
		{
			// After recreation the fragment manager restores the fragment added earlier, so it is
			// looked up by tag instead of being added a second time.
			if (savedInstanceState != null)
	        	mKiipFragment = (KiipFragmentCompat)getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
	        else
	        {
	            mKiipFragment = new KiipFragmentCompat();
	            // The fragment is added by tag with no view, so the manager keeps it across
	            // recreation of the activity.
	            getSupportFragmentManager().beginTransaction().add(mKiipFragment, KIIP_TAG).commit();
	        }
	        mKiipFragment.setOnShowListener(this);
	        mKiipFragment.setOnDismissListener(this);
			// Each recurrent moment starts unreported; these keys are the only ids saveMoment
			// accepts as recurrent. The map is rebuilt in every onCreate, so a new activity
			// instance can report them again.
			this.recurrentMoments = new HashMap<String, Boolean>();
			Resources res = this.getResources();
			this.recurrentMoments.put(res.getString(R.string.moment_adjust_quantity), false);
			this.recurrentMoments.put(res.getString(R.string.moment_change_shopping_list), false);
			this.recurrentMoments.put(res.getString(R.string.moment_check_items_off), false);
			this.recurrentMoments.put(res.getString(R.string.moment_reset_or_checkout), false);
			this.recurrentMoments.put(res.getString(R.string.moment_switch_prepare_shop), false);
		}
	}

	protected void onStart()
	{
		super.onStart();
		
		// Start Flurry session
		FlurryAgent.onStartSession(this, GroceryGadgetApplication.FLURRY_KEY);
		
		// Start Kiip session if this is the FREE version
		if(GroceryGadgetApplication.VERSION == GroceryGadgetApplication.VERSION_FREE)
		{
			// A successful session start may return a poptart, which is passed on to be shown.
			Kiip.getInstance().startSession(new Kiip.Callback()
			{
				public void onFailed(Kiip manager, Exception exception)
				{
					Log.e(getLocalClassName(), "Failed to start session", exception);
				}
				
				public void onFinished(Kiip manager, Poptart poptart)
				{
					onPoptart(poptart);
				}
			});
		}
	}
	
	/**
	 * Displays the poptart through the Kiip fragment, which onCreate sets only in the free
	 * version.
	 */
	public void onPoptart(Poptart poptart)
	{
		mKiipFragment.showPoptart(poptart);
	}
	
	private static final String KIIP_TAG = "kiip_fragment_tag";
    private KiipFragmentCompat mKiipFragment;
	
	/**
	 * Shows the exception's message in an error dialog that has a single OK button.
	 */
	public void onException(Exception ex)
	{
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage(ex.getMessage())
			.setNegativeButton(android.R.string.ok, null)
			.create();
		dialog.show();
	}

	/**
	 * Ends the Flurry session, and in the free version the Kiip session, before the superclass
	 * stops, mirroring the order of onStart.
	 */
	protected void onStop()
	{
		// Stop Flurry session
		FlurryAgent.onEndSession(this);
		
		// Stop Kiip session if this is the FREE version
		if(GroceryGadgetApplication.VERSION == GroceryGadgetApplication.VERSION_FREE)
		{
			Kiip.getInstance().endSession(new Kiip.Callback()
			{
				public void onFailed(Kiip manager, Exception exception)
				{
					Log.e(getLocalClassName(), "Failed to end session", exception);
				}
				
				public void onFinished(Kiip manager, Poptart poptart)
				{
					Log.w(getLocalClassName(), "Finished successfully");
				}
			});
		}
		
		super.onStop();
	}
	
	// UI DELEGATE CALLBACKS
	
	public void onDismiss(Modal modal) {}
	public void onShow(Modal modal) {}
	public void onDismiss(Notification notification) {}
	public void onClick(Notification notification) {}
	public void onShow(Notification notification) {}
	public void onDismiss(Poptart poptart) {}
	
	/**
	 * Either part of the poptart may be absent, so each is checked before this activity is
	 * registered as its listener.
	 */
	public void onShow(Poptart poptart)
	{
		Notification notification = poptart.getNotification();
		Modal modal = poptart.getModal();
		
		if (notification != null)
        {
            notification.setOnShowListener(this);
            notification.setOnClickListener(this);
            notification.setOnDismissListener(this);
        }

        if (modal != null)
        {
            modal.setOnShowListener(this);
            modal.setOnDismissListener(this);
        }
	}
	
	/**
	 * Maps each recurrent moment id to whether this activity instance has already reported it.
	 */
	protected Map<String,Boolean> recurrentMoments;

	/**
	 * A one-shot moment is remembered across launches in the "Moments" preferences. A recurrent
	 * one is remembered only in recurrentMoments, for the life of this instance.
	 */
	protected void saveMoment(final String momentId, final boolean isRecurrent)
	{
		// Note:  This method sets the Kiip email address to the
		//        primary account email whenever one is available.
		
		SharedPreferences prefsMoments = getSharedPreferences("Moments", 0);
		final SharedPreferences.Editor prefsEditor = prefsMoments.edit();
		
		try
		{
			// Unboxing the map result throws NullPointerException when the map is null (non-free
			// version) or the id is not a key. The catch turns both cases into a silent return.
			final boolean momentSaved = (!isRecurrent) ? 
					prefsMoments.getBoolean(momentId, false) : 
					recurrentMoments.get(momentId);
			if(momentSaved)
				return;
		} catch(NullPointerException ex)
		{
			// No recurrent moments map or unknown recurrent moment
			return;
		}
		Kiip kiip = Kiip.getInstance();
		String email = AccountHelper.getPrimaryAccountEmail(getApplicationContext());
		if(email != null)
			kiip.setEmail(email);
		// The moment is marked as saved only in onFinished, so a failed save leaves it unmarked
		// and a later call will try again.
		kiip.saveMoment(momentId, new Kiip.Callback()
		{
			public void onFailed(Kiip manager, Exception exception)
			{
				Log.e(getLocalClassName(), "Failed to save moment "+momentId, exception);
			}
			
			public void onFinished(Kiip manager, Poptart poptart)
			{
				Log.d(getLocalClassName(), "Moment saved poptart="+poptart);
				if(!isRecurrent)
				{
					// The editor was created before the request and is captured by this callback;
					// commit writes the flag synchronously.
					prefsEditor.putBoolean(momentId, true); // Memoize 
					prefsEditor.commit();
				} else
				{
					// Marks the recurrent moment as reported, so later calls on this instance
					// return early.
					recurrentMoments.remove(momentId);
					recurrentMoments.put(momentId, true);
				}
				onPoptart(poptart);
			}
		});
	}
	
	
	
}
