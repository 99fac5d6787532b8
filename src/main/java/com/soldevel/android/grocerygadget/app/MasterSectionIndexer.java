package com.soldevel.android.grocerygadget.app;

import android.widget.SectionIndexer;

import java.util.Arrays;

/***
 * 
 * The SectionIndexer is used by an adapter to determine which fast scroll section the list view is in.
 * 
 */

public class MasterSectionIndexer implements android.widget.SectionIndexer 
{
	private String[] mSections;
	private int[] mPositions;
	private int mCount;

	/**
	 * counts holds each section's starting position, ascending, as binarySearch needs. Until
	 * updateCount gives the row count, mCount is the last start plus one: 8 for {0,3,7}. Empty
	 * arrays throw ArrayIndexOutOfBoundsException.
	 */
	public MasterSectionIndexer( String[] sections, int[] counts)
	{ 
//todo checking on size
	    if (sections == null || counts == null) {
	        throw new NullPointerException();
	    }
	    
	    if (sections.length != counts.length) {
	        throw new IllegalArgumentException(
	                "The sections and counts arrays must have the same length");
	    } 
	    mSections = sections;
	    mPositions = counts;
	    mCount = mPositions[mPositions.length-1]+1;
	}

	/***
	 * Returns the section array.
	 * 
	 */
	public Object[] getSections() 
	{

		return mSections; 
	}
	
	/***
	 * Returns the position in the list view for the specified section.
	 * 
	 */
	public int getPositionForSection(int section) 
	{

	    if (section < 0 || section >= mSections.length) {
	        return -1;
	    }

	    return mPositions[section];
	}
	
	
	/***
	 * Returns the section index for the specified position in the list view.
	 * 
	 */
	public int getSectionForPosition(int position) 
	{

	    if (position < 0 || position >= mCount) {
	        return -1;
	    } 
	    
	    int index = Arrays.binarySearch(mPositions, position);
	    // When not found, binarySearch returns -(insertion point)-1. -index-2 then picks the
	    // section starting before position. For {0,3,7}, position 5 gives -3, so section 1.
	    return index >= 0 ? index : -index - 2; 
	}
	
	public void setSections(String[] list)
	{

	    mSections = list;
	}
	  
	  /**
	   * Call updateCount() afterwards with the list's row count, so that every row of the last
	   * section has a section.
	   */
	  public void setPositions(int[] list) 
	  {

	      mPositions = list;
	  }
	  
	  public void updateCount(int count)
	  {

		  mCount = count;
	  }
	  
};
