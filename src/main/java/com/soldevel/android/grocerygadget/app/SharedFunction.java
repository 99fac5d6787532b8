package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.soldevel.android.grocerygadget.database.ProductImage;

/**
 * All members are static, so the class serves as a holder of helpers and of the status codes
 * below; callers never need an instance.
 */
public class SharedFunction extends Activity {
	/**
	 * Status codes returned by searchFiledToTable; only RESULT_FALSE means "no other record has
	 * this value".
	 */
	static public final int RESULT_TRUE = 1;
	static public final int RESULT_FALSE = -1;
	static public final int RESULT_NULL_POINTER = -2;
	static public final int RESULT_BAD_INPUT_PARAM = -3;
	static public final int RESULT_OTHER = 2;

	/**
	 * This function gets the id of the product image, extracts image data from
	 * the table ProductImage and displays it in the corresponding ImageView
	 * Input: id_image - identifier of the image, image - ImageView where the
	 * product image will be displayed, cr - ContentResolver to obtain image
	 * data return: false or true
	 */

	static boolean GetProductImage(String id_image, ImageView image,
			ContentResolver cr) {
		boolean result = true;
		if (id_image == null || id_image.length() == 0) {
			return false;
		}

		// id_image goes into the selection text as it is, so it must be a numeric id string; only
		// the first matching row is read.
		Cursor cursor_productImage = cr.query(ProductImage.CONTENT_URI, null,
				"_id" + "=" + id_image, null, null);
		if (cursor_productImage == null) {
			return false;
		}
		cursor_productImage.moveToFirst();
		if (cursor_productImage.getCount() == 0) {
			cursor_productImage.close();
			return false;
		}

		final int ImageDataIndex = cursor_productImage
				.getColumnIndex("imageData");

		byte[] bb = cursor_productImage.getBlob(ImageDataIndex);
		// On OutOfMemoryError the ImageView keeps its old content and the method still returns
		// true; false only means no id, no cursor or no row.
		try {
			image
					.setImageBitmap(BitmapFactory.decodeByteArray(bb, 0,
							bb.length));
		} catch (OutOfMemoryError e) {
			Log.e("GetProductImage", "picture is too big to load");
		}
		cursor_productImage.close();
		return result;
	}

	/**
	 * This function toggles the soft keyboard on
	 * 
	 * Input: c-context of activity output: true, or false if could not
	 * receive InputMethodManager system service
	 */

	static boolean showKeyboard(Context c) {
		InputMethodManager imm = (InputMethodManager) c
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return false;
		}
		// toggleSoftInput toggles the keyboard rather than forcing a state, so the result depends
		// on whether it is already shown.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		return true;
	}

	static boolean hideKeyboard(Context c) {
		InputMethodManager imm = (InputMethodManager) c
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return false;
		}
		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

		return true;
	}

	private static KeyguardManager.KeyguardLock sKeyguardLock;

	/**
	 * true disables the keyguard and false re-enables it; all calls share one lock named
	 * "keyguard".
	 */
	static void disableLocking(Context c, boolean disable) {
		KeyguardManager kgm = (KeyguardManager) c
				.getSystemService(Context.KEYGUARD_SERVICE);
		if (sKeyguardLock == null) {
			sKeyguardLock = kgm.newKeyguardLock("keyguard");
		}
		KeyguardManager.KeyguardLock kgl = sKeyguardLock;

		if (disable == true) {
			kgl.disableKeyguard();
		} else {
			kgl.reenableKeyguard();
		}
	}

	public static void setOrientation(Context c) {
		// Boolean.valueOf gives true only for "true" in any case, so a missing or other preference
		// value means portrait. c must be an Activity or the cast throws.
		boolean res = Boolean.valueOf(GroceryGadgetPreference
				.getPreferenceByName(
						"preference_landscape_mode", c));
		if(res == true){
			((Activity) c)
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else{
			((Activity) c)
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * This function searches field in the table in which each record field must
	 * be unique for each record, for example the name field
	 * 
	 * @param name
	 *            - search string
	 * @param cr
	 *            - ContentResolver
	 * @param uri
	 *            - Uri of table
	 * @param field_name
	 *            - field name, for example name
	 * @param id
	 *            - string id of the record to skip, for example id = 2
	 * @return RESULT_TRUE if another record has the same value, RESULT_FALSE,
	 *         RESULT_BAD_INPUT_PARAM, RESULT_NULL_POINTER
	 */
	public static int searchFiledToTable(String name, ContentResolver cr,
			Uri uri, String field_name, String id) {
		if (name == null || name.length() == 0) {
			return RESULT_BAD_INPUT_PARAM;
		}

		// The whole table is read and compared here; the match is exact and case-sensitive, so
		// "Shop" and "shop" count as different.
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor == null) {
			return RESULT_NULL_POINTER;
		}
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return RESULT_FALSE;
		}

		do {
			final int name_index = cursor.getColumnIndex(field_name);
			String name_ = cursor.getString(name_index);
			final int id_index = cursor.getColumnIndex("_id");
			String id_ = cursor.getString(id_index);
			// Rows with a null field are skipped; continue in a do-while jumps to the moveToNext
			// condition, so the loop still advances.
			if (name_ == null)
				continue; // error

			if (name_.compareTo(name) == 0) {
				// A match on the record with the given id is ignored, so a record being edited
				// does not collide with itself.
				if (id_.compareTo(id) != 0) { // id not equal
					cursor.close();
					return RESULT_TRUE;
				}
			}

		} while (cursor.moveToNext() == true);

		cursor.close();
		return RESULT_FALSE;
	}

	/**
	 * This function converts price to appropriate format with 2 digits after
	 * point, that is if input = 0.1, output = 0.10 this function rounds number,
	 * accuracy of 2 digits after decimal point only after comma (point), so
	 * that the only place where the decimal point could stand 3 digit
	 * input:"3.363" output "3.36" input "3" output "3.00" input "3.3" output
	 * "3.30" input "3.6663" output "3.67"
	 */

	public static String setToFormatPrice(String input) {
		String in;

		in = input;
		int poit_index = in.indexOf(".");
		if (poit_index == -1) { // "." not exist
			in = in.concat(".00");
		} else {
			if (poit_index == 0) { // for example - ".9" in "0.9"
				in = "0".concat(in);
				poit_index++;
			}
			// Counts the point plus the digits after it: "3.3" gives 2, "3" is handled above, "3."
			// gives 1.
			int is_postfix = in.length() - poit_index;
			if (is_postfix == 3) { // two digits after point: this is correct
				return in;
			}
			if (is_postfix == 2) { // one: 0.3 replaced to 0.30
				in = in.concat("0");
				return in;
			}
			if (is_postfix == 1) { // none: 0. replaced to 0.00
				in = in.concat("00");
				return in;
			}
			// possible more then 2 digits after point: 1.55666
			poit_index = poit_index + 3;
			if (in.length() >= poit_index) {
				int iterator = poit_index;
				char[] car_arr;
				car_arr = in.toCharArray();

				// Only the third decimal is checked. A digit above 4 becomes 0 and adds 1 to its
				// left neighbour: "3.3649" gives "3.36".
				do {
					// A non-digit maps to -1 and is never rounded up.
					if (convetrCharToInt(car_arr[iterator]) > 4) {
						car_arr[iterator] = '0';

						// carry the rounding towards the leading digits
						do {
							if (iterator == 0) {
								in = "1".concat(String.valueOf(car_arr));
								in.substring(0, poit_index);
								in = in.substring(0, poit_index + 1);

								return in;
							}
							// The point is stepped over so the carry reaches the integer digits:
							// "0.996" gives "1.00".
							if (car_arr[iterator - 1] == '.') {
								iterator--;
								continue;
							}
							int j = convetrCharToInt(car_arr[iterator - 1]);
							if (j == 9) {
								car_arr[iterator - 1] = '0';
								iterator--;
								continue;
							}

							car_arr[iterator - 1] = convetrIntToChar(j + 1);
							break;
						} while (iterator >= 0);
					}
				} while (--iterator >= poit_index);

				in = (String.valueOf(car_arr)).substring(0, poit_index);
			}
		}

		return in;
	}

	/**
	 * Returns -1 for anything other than '0' to '9'.
	 */
	static int convetrCharToInt(char c) {
		if (c == '0')
			return 0;
		if (c == '1')
			return 1;
		if (c == '2')
			return 2;
		if (c == '3')
			return 3;
		if (c == '4')
			return 4;
		if (c == '5')
			return 5;
		if (c == '6')
			return 6;
		if (c == '7')
			return 7;
		if (c == '8')
			return 8;
		if (c == '9')
			return 9;

		return -1;
	}

	/**
	 * Returns '~' for values outside 0 to 9.
	 */
	static char convetrIntToChar(int c) {
		if (c == 0)
			return '0';
		if (c == 1)
			return '1';
		if (c == 2)
			return '2';
		if (c == 3)
			return '3';
		if (c == 4)
			return '4';
		if (c == 5)
			return '5';
		if (c == 6)
			return '6';
		if (c == 7)
			return '7';
		if (c == 8)
			return '8';
		if (c == 9)
			return '9';

		return '~';
	}

	/*
	 * This function is used to remove leading and trailing spaces Input:
	 * str-string, in which need to remove spaces
	 */
	static String removeSpace(String str) {
		// Only the ' ' character is trimmed; tabs and newlines stay. An all-space string gives "",
		// and "  ab " gives "ab".
		String out = "";
		if (str == null)
			return str;
		if (str.length() == 0)
			return str;

		boolean stop_end = false;
		boolean stop_start = false;

		char[] car_arr = str.toCharArray();
		int start = 0;
		int end = car_arr.length - 1;
		do {
			if (car_arr[start] != ' ') {
				stop_start = true;
			} else {
				if (stop_start == false) {
					start++;
				}
			}
			if (car_arr[end] != ' ') {
				stop_end = true;
			} else {
				if (stop_end == false) {
					end--;
				}
			}
		} while (start <= end && (stop_end == false || stop_start == false));

		if (start <= end) {
			out = String.copyValueOf(car_arr, start, end + 1 - start);
		}

		return out;
	}

	/*
	 * This function rounds float to the value of positions numbers after point
	 * Input: d-float number which need to round, dz-numbers after '.'
	 * Output: float value
	 */
	static double formatDouble(double d, int dz) {
		// formatDouble(3.14159, 2): 3.14159 * 100 = 314.159, rounded to 314, then divided to give
		// 3.14. Math.round rounds halves up.
		double formatDouble_int_temp = Math.pow(10, dz);
		double res;
		res = Math.round(d * formatDouble_int_temp)
				/ formatDouble_int_temp;
		return (res);

	}

	/*
	 * Input: ctx-context, feature - System feature to check Output:TRUE -if the
	 * current device supports the given feature, or false if it does not
	 */
	public static boolean featureAvailable(Context ctx, String feature) {
		// feature is a PackageManager FEATURE_ name string.
		PackageManager pm = ctx.getPackageManager();

		return (pm.hasSystemFeature(feature));
	}

}
