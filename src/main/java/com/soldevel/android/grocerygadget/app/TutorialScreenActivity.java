/*
 * Tutorial screen that wires buttons from the screen_tutotial layout. One button continues to
 * ShoppingListsActivity and finishes this screen; another opens a tutorial video page in whatever
 * app handles web links.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.soldevel.android.grocerygadget.R;

/**
 * A start up screen of GroceryGadget that has instruction
 * 
 */
public class TutorialScreenActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_tutotial);
        /* OK button */
        Button btn_showlists = (Button) findViewById(R.id.btn_shopping_lists);
        btn_showlists.setOnClickListener(shoppinglists_click_);
        /* Don't show it again button */
        Button btn_dontshowagain = (Button) findViewById(R.id.btn_dontshow);
        btn_dontshowagain.setOnClickListener(dontshowagain_click_);
        /* Visit youtube.com to see tutorials of GroceryGadget */
        ImageButton btn_gotoyoutube = (ImageButton) findViewById(R.id.btn_youtube);
        btn_gotoyoutube.setOnClickListener(gotoyoutube_click_);
    }

    /**
     * The listeners are field initializers, so they already exist when onCreate attaches them.
     */
    private View.OnClickListener shoppinglists_click_ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
	    	Intent shopping_lists_intent;
			shopping_lists_intent = new Intent( TutorialScreenActivity.this, ShoppingListsActivity.class );
			startActivity( shopping_lists_intent );
			// Finishing drops the tutorial from the back stack, so Back from the lists doesn't
			// return here.
			finish();
		}
	};
	
	private View.OnClickListener dontshowagain_click_ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
		}
	};

	private View.OnClickListener gotoyoutube_click_ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse("http://m.youtube.com/#/view_playlist?desktop_uri%2Fview_play_list%3Fp%3D70E5844A6E60CE8E&p=70E5844A6E60CE8E");
		  	// This activity stays open, so Back from the viewing app returns to the tutorial.
		  	Intent browser = new Intent(Intent.ACTION_VIEW, uri);
		  	startActivity(browser);
		}
	};
	
}
