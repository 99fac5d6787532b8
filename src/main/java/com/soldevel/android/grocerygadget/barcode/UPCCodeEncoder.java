/*
 * Renders a product barcode string as an Android bitmap. The digits are first normalised to an
 * EAN-8, UPC-A or EAN-13 length and encoded into a ZXing bit matrix. A short strip from the top of
 * that matrix is copied into pixels, and its bottom row is measured to find the margins and the
 * bar module width. Each digit is then painted over a white box in its half of the symbol.
 */
package com.soldevel.android.grocerygadget.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.UPCAWriter;

public final class UPCCodeEncoder {
	@SuppressWarnings("unused")
	private static final String CLASSNAME = "CameraActivity"; 
	
	/**
     * TAG  Const variable for log mechanism
	 */
    public static String TAG = "Encoding";    
    
    /**
     * Normalises the length. Under 12 characters is left-padded with zeros to 12, so "12345"
     * becomes "000000012345". Lengths 8 (EAN-8), 12 and 13 come back unchanged, and over 13 keeps the first
     * 12 characters. A null argument throws NullPointerException.
     */
    private static String getChangeBarcode(String data) {        
        // Lengths 9 to 11 also fall here, so the result is only ever 8, 12 or 13 characters long;
        // getBitmap relies on that to pick a writer.
        if(data.length() < 12 && data.length() != 8) {
        	String buf = data;
        	int lostSymbol = 12 - data.length();
        	data = "";
        	for(int i = 0; i < lostSymbol; i++) {
        		data += "0";
        	}
        	data += buf;
        	return data;        	
        }     
        else if(data.length() == 13) {
        	String buf = data;
        	int lostSymbol = 13 - data.length();
        	data = "";
        	for(int i = 0; i < lostSymbol; i++) {
        		data += "0";
        	}
        	data += buf;
        	return data;
        }
        else if(data.length() > 13) {
        	return data.substring(0, 12);        	
        }
        return data;
    }
    /**
     * Returns null if the writer rejects the contents (IllegalArgumentException: a non-digit or a
     * wrong check digit); other exceptions reach the caller.
     */
    public static Bitmap getBitmap(String contents) {
        Bitmap bitmap = null;

        try {
        	String firstNumberEAN = "";        	
	        contents = getChangeBarcode(contents);
 	        final int size = 110;
 	        BitMatrix result;
 	        // Any 12-character result, padded or not, goes to UPC-A. For EAN-13 the leading digit
 	        // is split off so that contents keeps the 12 digits printed under the bars, which
 	        // leaves partInSizeCode at 8 or 12.
 	        if(contents.length() == 13) {
 	        	EAN13Writer writer = new EAN13Writer();
 	        	result = writer.encode(contents, BarcodeFormat.EAN_13, size, size);
 	        	firstNumberEAN = contents.substring(0, 1);
 	        	contents = contents.substring(1, contents.length());
 	        } 	        	
 	        else if(contents.length() == 8){
 	        	EAN8Writer writer = new EAN8Writer();
 	        	result = writer.encode(contents, BarcodeFormat.EAN_8, size, size);
 	        }
 	        else {
 	        	UPCAWriter writer = new UPCAWriter();
 	        	result = writer.encode(contents, BarcodeFormat.UPC_A, size, size);
 	        }
 	        int partInSizeCode;
 	        if(contents.length() > 12) 
 	        	partInSizeCode = 12;
 	        else
 	        	partInSizeCode = contents.length();
 	        final int width = result.getWidth();
 	        /* Only the top quarter (relative to the width) of the matrix is drawn */
 	        final int cutPrecent = (int) (width * 0.25);
 	        final int[] pixels = new int[width * cutPrecent];
 	        for (int y = 0; y < cutPrecent; y++) {
 	            for (int x = 0; x < width; x++) {
 	                pixels[y * width + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
 	            }
 	        }

 	        bitmap = Bitmap.createBitmap(width, cutPrecent, Bitmap.Config.ARGB_8888);
 	        bitmap.setPixels(pixels, 0, width, 0, 0, width, cutPrecent);
 	        int paddingleft = 0;
 	        int paddingright = 0;
 	        // width / 2 is an int division done first: a width of 110 gives 55 * 0.15 = 8.25, so
 	        // the boxes and text are 8 pixels high.
 	        final int heightWhiteRect = (int) ((width / 2) * 0.15);
 	        int startdrawNumber = 0;
 	        int wideOneCutLine = 0;
 	        /* Detect size during scanner segments(left, right, centerleft, centerright) */
 	        for(int x = 0; x < width; x++) {
 	        	if(result.get(x, cutPrecent - 1) == true) {
 	        		startdrawNumber = x;
 	        		break;
 	        	}
 	        	paddingleft++;
 	        }
 	        // paddingright counts the white columns from the right edge in to the last black one.
 	        for(int x = width - 1; x > 0;x--) {
 	        	if(result.get(x, cutPrecent - 1) == true) {
 	        		break;
 	        	}
 	        	paddingright++;
 	        }
 	        /* Width of the first black guard line */
 	        for(int x = startdrawNumber; x < width && result.get(x, cutPrecent - 1); x++) {
 	        	wideOneCutLine++;
 	        }
 	        final int cutLeftSide = 3*wideOneCutLine;
	        final int cutRightSide = 3*wideOneCutLine;
	        final int cutCenter = 5*wideOneCutLine;
	        // Example: a width of 110 with 7 white columns on each side and a module of 1 gives
	        // (110 - 7 - 7 - 3 - 3 - 5) / 12 = 85 / 12 = 7 pixels per digit.
	        final int widthOneNumber = (width - paddingleft - paddingright - cutLeftSide - cutRightSide - cutCenter)/partInSizeCode;
 	        Canvas canvas = new Canvas(bitmap);
 	        Paint pRect = new Paint();
 	        Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG); 	        
 	        /* White fill behind each digit */
 	        pRect.setStyle(Paint.Style.FILL);
 	        pRect.setColor(Color.WHITE);
 	        /* Paint style of Text (color, black) */
 	        pText.setColor(Color.BLACK);
 	        /* Paint size EAN-Text */
 	        pText.setTextSize(heightWhiteRect);
 	        pText.setTextScaleX((float) 1.3);
 	                
 	        // Only EAN-13 sets this, and a leading 0 is not drawn. The digit is placed 3 modules
 	        // plus 4 pixels to the left of the first bar.
 	        if(firstNumberEAN != null && !firstNumberEAN.isEmpty() && !firstNumberEAN.equals("0")) {
 	        	canvas.drawText(firstNumberEAN, paddingleft - cutRightSide -  4, cutPrecent - 1, pText);
 	        }
 	        
 	        for(int i = 0; i < partInSizeCode; i++) {
            	// The first half of the digits sits between the start and centre guards, and the
            	// rest are shifted right by cutCenter. Each white box blanks the bars under its
            	// digit before the text is drawn on baseline cutPrecent - 1.
            	if(i < partInSizeCode / 2) {
            		Rect tmpRect = new Rect(paddingleft + cutLeftSide + i * widthOneNumber,
            				cutPrecent - heightWhiteRect,
            				paddingleft + cutLeftSide + (i + 1) * widthOneNumber,
 	            		cutPrecent);
 	                canvas.drawRect(tmpRect, pRect);
 	                canvas.drawText(contents.substring(i, i + 1),  paddingleft + cutLeftSide + 1 + i *widthOneNumber,  cutPrecent - 1, pText);
            	}
 	            else {
 	                Rect tmpRect = new Rect(paddingleft + cutLeftSide + cutCenter + i * widthOneNumber,
 	                		cutPrecent - heightWhiteRect,
 	                		paddingleft + cutLeftSide + cutCenter + (i + 1) * widthOneNumber,
 	                		cutPrecent);
 	                canvas.drawRect(tmpRect, pRect);
 	                canvas.drawText(contents.substring(i, i + 1), paddingleft + cutLeftSide + cutCenter + 1 + i * widthOneNumber, cutPrecent - 1,  pText);
 	            }
 	        }  
        } catch (WriterException | IllegalArgumentException e) {
        	GroceryGadgetLog.Log("ERROR: CameraActivity getBitmap(): getBitmap() failed: " + e.toString());
        	return null;
        }
        return bitmap;
    }

}
