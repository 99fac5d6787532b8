/*
 * An EditText that shows its right-hand compound drawable only while the text is empty, switching
 * it in onPreDraw whenever emptiness changes.
 */
package com.soldevel.android.grocerygadget.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

/**
* Search edit text box.  
*
*/
public class SearchEditText extends EditText {
    private Drawable mMagnifyingGlass;
    private boolean mMagnifyingGlassShown = true;

    public SearchEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        // Index 2 is the right drawable set in the layout; mMagnifyingGlassShown starts true to
        // match it.
        mMagnifyingGlass = getCompoundDrawables()[2];
    }


    public boolean onPreDraw(){
        boolean result          = false;
        boolean isEmpty         = TextUtils.isEmpty(getText());
        boolean showMagnify;

        showMagnify = isEmpty;

        // On a change the drawable is swapped and false is returned, which cancels this draw pass
        // so it is redone with the new drawable.
        if (mMagnifyingGlassShown != showMagnify){
            mMagnifyingGlassShown = showMagnify;

            if (showMagnify){
                setCompoundDrawables(null, null, mMagnifyingGlass, null);
            }
            else{
            	setCompoundDrawables(null, null, null, null);        
            
            }
        }
        else{
            result = super.onPreDraw();
        }

        return result;
    }
}// end class SearchEditText
