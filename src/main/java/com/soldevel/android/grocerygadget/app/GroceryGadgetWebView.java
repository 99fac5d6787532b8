/*
 * Shows a web page in a WebView. Callers pass a page type (CELLFIRE_DATA or INFO_DATA) under
 * KEY_TYPE_HTML_DATA and may pass a URL under KEY_HTML_DATA; if the URL is missing, a built-in
 * page for that type is used. onCreate turns on JavaScript, DOM storage, web databases kept in a
 * private app directory, and the app cache before loading the page. A chrome client drives the
 * window progress bar and answers storage quota requests, and a view client reports load errors
 * and turns down HTTP authentication.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;

import java.io.File;
import java.lang.reflect.Method;

public class GroceryGadgetWebView extends Activity {
	private static final String CLASSNAME = "CameraActivity";

	// used as a key for get-in extra  and add-out extra
	public static final String KEY_HTML_DATA = "html data";
	public static final String KEY_TYPE_HTML_DATA = "info data type";

	public static final int CELLFIRE_DATA = 0;
	public static final int INFO_DATA = 1;

	private WebView webview;

	private static final String DEFAULT_CELLFIRE_HTTP_STR = 
		new StringBuilder().append("https://www.cellfire.com/mobile/?cfm_tlc=DKL").append("&").
		append("cfm_appName=Grocery Gadget").append("&").
		append("cfm_console=1").append("&").
		append("cfm_email=mail1@domain.example").append("&").
		append("cfm_yob=1911").append("&").
		append("cfm_gender=M").append("&").
		append("cfm_phone=1111111111").append("&").
		append("cfm_offerId=1382").append("&").
		append("cfm_merchantId=548").
		toString();
		
		private static final String DEFAULT_INFO_HTTP_STR = 
			new StringBuilder().append("http://www.shoppinglist.example").toString();

	// WebSettings methods looked up by reflection
	private static Method setDomStorageEnabled;
	private static Method setAppCacheEnabled;
	private static Method setDatabaseEnabled;
	private static Method setDatabasePath;

	static {
		initMethods();
	}

	private static void initMethods() {
		try {
			setDomStorageEnabled = WebSettings.class.getMethod("setDomStorageEnabled", Boolean.TYPE);

			setAppCacheEnabled = WebSettings.class.getMethod("setAppCacheEnabled", Boolean.TYPE);
			setDatabaseEnabled = WebSettings.class.getMethod("setDatabaseEnabled", Boolean.TYPE);

			setDatabasePath = WebSettings.class.getMethod("setDatabasePath", String.class);

		} catch (NoSuchMethodException e) {
			GroceryGadgetLog.Log("ERROR: "+ CLASSNAME + " initMethods(): initMethods() failed: " + e.toString());
		}
	}

	/**
	 * Creates Activity with WebView (browser) for Coupons.
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GroceryGadgetLog.Log("CameraActivity onCreate()  Start");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_web_view);

		// Get HTTP string from intent.
		Intent intent = getIntent();
		// An Intent without the type extra gives -1, which is neither type. The SDK check below is
		// then skipped and the info page is used as the default.
		int type_data = intent.getIntExtra(KEY_TYPE_HTML_DATA, -1);

		// Coupons data needs SDK 2.1 or above
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && type_data == CELLFIRE_DATA){
			Toast.makeText(this, 
					"Text\t" +
					"You must be running 2.1 or above to use QMobile", 
					Toast.LENGTH_LONG).show();
		}
		else{
			// Get HTTP string from intent.
			String str_http = intent.getStringExtra(KEY_HTML_DATA);
			// use the default page if no HTTP string was given
			if (str_http == null || str_http.length() == 0){
				if (type_data == CELLFIRE_DATA){
					str_http = DEFAULT_CELLFIRE_HTTP_STR;
				}else{
					str_http = DEFAULT_INFO_HTTP_STR;
				}
			}

			webview = (WebView) this.findViewById(R.id.WebView);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setLoadsImagesAutomatically(true);
			webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			// The directory is private to the app and is created if it does not exist. Its path is
			// where the WebView keeps its web databases.
			File baseDir = getDir("qmobile", Context.MODE_PRIVATE);
			Log.i("QMobile Demo", "Base Directory path " + baseDir.getAbsolutePath());

			webview.getSettings().setDatabaseEnabled(true);
			webview.getSettings().setDatabasePath(baseDir.getAbsolutePath());
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setAppCacheEnabled(true);

			final Activity activity = this;
			webview.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// WebView reports progress from 0 to 100, but Activity.setProgress expects 0
					// to 10000, so 50 becomes 5000 (half the bar).
					activity.setProgress(progress * 100);
				}

				@Override
				public void onExceededDatabaseQuota(String url, String databaseIdentifier,
						long currentQuota,
						long estimatedSize,
						long totalUsedQuota,
						WebStorage.QuotaUpdater quotaUpdater) {
					// The same fixed quota is granted every time, whatever estimatedSize or the
					// current quota is.
					quotaUpdater.updateQuota(200000);
				}

			});

			webview.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// The Toast shows the raw error code, URL and description, with no retry.
					Toast.makeText(activity, "Oh no! " + errorCode + " " + failingUrl + " " + description, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
						String host, String realm) {
					// The request is logged and then cancelled here.
					Log.w("QMobile Demo", "Got Auth Req " + host + " " + realm);
					// Cancelling means any page that asks for HTTP authentication fails to load.
					handler.cancel();
				}
			});

			webview.loadUrl(str_http);
		}
	}

}
