/*
 * Shows a full-screen, non-cancelable dialog hosting a WebView that loads agreement.html from
 * assets and exchanges messages with it in both directions. Native code reaches the page through
 * executeJavaScript, which posts handleUEMessage(...) scripts to the UI thread; the page calls
 * back through onWebBrowserCB on the "android" JavaScript interface. The exchange runs in order:
 * the page reports appMounted, the dialog replies with the static init script built earlier by
 * initAgreementContent, the page answers init with its confirmation state, and later the page
 * reports agree, disagree or close. Each of those reports is forwarded to the
 * landenexAgreementDialogCallback. The WebView is created in onCreate and destroyed in onStop;
 * scripts sent after that are dropped.
 */
package com.landenex.android.agreement;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexTools;
import com.landenex.android.share.utils.landenexWindow;

public class landenexAgreementDialog extends Dialog {
	
	/**
	 * Set in onCreate and set back to null in onStop; each use checks for null, so scripts that
	 * arrive after the dialog stops are skipped.
	 */
	private WebView mWebView	= null;
	
	/**
	 * Shared by all dialog instances: holds the script from the most recent successful
	 * initAgreementContent call, which is sent to the page on appMounted.
	 */
	public static 	String mInitScript;
	/**
	 * When non-empty, this is sent as a setupLanguage message right after the init script.
	 */
	public static 	String mLanguage;
		
	public 			Activity 					mActivity;
	/**
	 * May be null, in which case every page event is ignored.
	 */
	protected 		landenexAgreementDialogCallback mCallback		= null;
		
	public landenexAgreementDialog( Activity activity, landenexAgreementDialogCallback callback) {

		// The theme is looked up by name at runtime; getIdentifier returns 0 when no
		// landenex_dialog_style style is packaged.
		super( activity, activity.getResources().getIdentifier("landenex_dialog_style", "style", activity.getPackageName())  );
		
		mActivity = activity;
		mCallback = callback;
		
		// Configure window
		Window window = getWindow();
		window.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT );
		window.setGravity(Gravity.FILL);
		// requestFeature succeeds here only because the content view is not set until onCreate.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		window.setFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);		
		
		landenexWindow.hideSystemUI( window );
        // Because the dialog is not cancelable, Back does not cancel it; onBackPressed closes it
        // by calling dismiss instead.
        setCancelable( false );
		
        window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
        window.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT );
        
        landenexLog.d( "landenexAgreementDialog construct." );
	}
	
	/**
	 * Reads four string fields from a JSON object such as
	 * {"appJsonUrl":"u","channel":"a","appVersion":"1","language":"en"} and delegates to the
	 * overload below. A missing field makes get return null; the resulting exception is caught, as
	 * is malformed JSON, and both return false.
	 */
	public static boolean initAgreementContent( Context context, String JSONString ) {

		landenexLog.i( "landenexAgreementActivity.initAgreementContent with paras, " + JSONString );
		
        try {
        	JsonObject json = landenexGsonUtil.fromJson( JSONString, JsonObject.class );
			return initAgreementContent(
				context, 															// context
				json.get("appJsonUrl").getAsString(), 	// appJsonUrl
				json.get("channel").getAsString(), 	// channel
				json.get("appVersion").getAsString(), 	// appVersion
				json.get("language").getAsString() 	// language
			);
        } catch (Exception err) {
            landenexLog.e( "landenexAgreementActivity.initAgreementContent with paras, failed, " + err.getMessage() );
 			landenexLog.e(err.getStackTrace());
            return false;
        }
	}	
	
	/**
	 * An empty appJsonUrl, channel or appVersion fails with a toast, while language may be empty.
	 * The app label comes from the package manager and is sent together with platform "android".
	 */
	public static boolean initAgreementContent( Context context, String appJsonUrl, String channel, String appVersion, String language ) {

		Context ctx = context.getApplicationContext();
		
		if ( appJsonUrl.isEmpty() || channel.isEmpty() || appVersion.isEmpty() ) {
        	landenexToast.show( context, "初始化参数错误" );
        	return false;
        }

		try {

			final PackageManager packageManager = ctx.getPackageManager();
            final ApplicationInfo applicationInfo = ctx.getApplicationInfo();

            String appName = packageManager.getApplicationLabel(applicationInfo).toString();
	         
			JsonObject script = new JsonObject();		                        
			script.addProperty("handlerName", "init" );	                    
			script.addProperty("appJsonUrl", appJsonUrl );
			script.addProperty("channel", channel );
			script.addProperty("appVersion", appVersion );
			script.addProperty("language", language );
			script.addProperty("platform", "android" );
            script.addProperty("appName", appName );
            
            // The JSON is placed inside a single-quoted JavaScript string, so backslashes are
            // doubled first and single quotes escaped after; an app name It's becomes It\'s inside
            // the literal. Escaping quotes first would double the backslash just added.
            mInitScript = "handleUEMessage('" + script.toString().replace("\\", "\\\\").replace("'", "\\'") + "')";
            landenexLog.i("landenexAgreementDialog.initAgreementContent,initScript:" + mInitScript );
            
		} catch (Exception err) {
            landenexLog.e( "landenexAgreementActivity.initAgreementContent, failed, " + err.getMessage() );
			landenexLog.e(err.getStackTrace());
			return false;
		}
				
		return true;
	}
	
	
	private void loadHtml() {
		if (mWebView == null) {
			return;
		}
		String html = landenexTools.readAssetsTextFile( getOwnerActivity(), "agreement.html" );
		mWebView.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null);		
	}
	
	/**
	 * Each call builds and shows a new dialog. setOwnerActivity must come before show, because
	 * show runs onCreate, and both onCreate and executeJavaScript use getOwnerActivity.
	 */
	public static landenexAgreementDialog showDialog( Activity activity, landenexAgreementDialogCallback callback ) {
        landenexLog.i( "landenexAgreementDialog.showDialog" );
        landenexAgreementDialog dialog = new landenexAgreementDialog( activity, callback );
        dialog.setOwnerActivity( activity );
        dialog.show();        
        return dialog;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
        	
			//noinspection all
        	mWebView = new WebView( getContext() );
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mWebView.setLayoutParams(lp);
			mWebView.setWebViewClient( createWebViewClient() );
			mWebView.setWebChromeClient( createWebChromeClient() );
			
			// Sets an alpha of 0, so the WebView paints no background of its own.
			mWebView.setBackgroundColor(0x00000000);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT);
			mWebView.getSettings().setAllowContentAccess(true);
			mWebView.getSettings().setAllowFileAccess(true);
			
			// Exposes the onWebBrowserCB method to the page as window.android.onWebBrowserCB; only
			// methods marked @JavascriptInterface are reachable from script.
			mWebView.addJavascriptInterface( this, "android");
	        setContentView( mWebView );
	        
	        // Loaded last, after the clients and the interface are attached, so the page's first
	        // appMounted call finds them in place.
	        loadHtml();		
        
            landenexLog.d("landenexAgreementDialog on created.");        	
        } catch ( Exception e ) {
        	// Any setup failure shows the message as a toast and closes the dialog without calling
        	// any callback.
        	landenexLog.e("landenexAgreementDialog.onCreate exception:" + e.getMessage() );
        	landenexLog.e(e.getStackTrace());
        	landenexToast.show( getOwnerActivity() , e.getMessage() );
        	dismiss();
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	landenexLog.d("landenexAgreementDialog onStart");
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
		// onStop also runs on dismiss, so once a dialog is dismissed its WebView is destroyed and
		// it can no longer run scripts.
		if ( mWebView != null ) {
			mWebView.stopLoading();
			mWebView.clearHistory();
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}    	
    	landenexLog.d("landenexAgreementDialog onStop");
    }

    @Override    
    public void onBackPressed() {
    	// The base call does nothing while the dialog is not cancelable; dismiss closes the dialog
    	// without any callback, so the owner activity is not told.
    	super.onBackPressed();
    	dismiss();
    }

    @Override    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	landenexLog.d("landenexAgreementDialog onRestoreInstanceState");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        landenexLog.d("landenexAgreementDialog dismiss");
    }
  
    
    @Override
    public void hide() {
        super.hide();
        landenexLog.d("landenexAgreementDialog hide");
    }

    @Override
    public void show() {
        super.show();        
        landenexLog.d("landenexAgreementDialog show");
    }
    
    /**
     * Can be called from any thread: the script runs on the owner activity's UI thread and its
     * result is ignored. If the WebView has been destroyed by then, the script is dropped.
     */
    public void executeJavaScript( String InContent ) {
    	landenexLog.i( "executeJavaScript:" + InContent );
		getOwnerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null ) {
					//noinspection all
					mWebView.evaluateJavascript( InContent, null );
				}
			}
		});        	
    }
    
    WebViewClient createWebViewClient() {
    	return new WebViewClient() {
    				@Override        
    				public void onPageStarted(WebView view, String url, Bitmap favicon) {            
    					super.onPageStarted(view, url, favicon);
	    			    landenexLog.d("onPageStarted," + url);
    				}
    				
    				@Override
    				public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {        
    					// The base implementation cancels the load, so a page with a certificate
    					// error does not load; the error is only logged.
    					super.onReceivedSslError(webView, sslErrorHandler, sslError);
	    			    landenexLog.e("onReceivedSslError," + sslError.toString());
    				}
    				
    				@Override
    				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    					String url = request.getUrl().toString();
    				    landenexLog.d( "shouldOverrideUrlLoading," + url );
    					
    					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url));        
    					try {
    						mActivity.startActivity(intent);
    					} catch (ActivityNotFoundException e) {
    						landenexLog.e("shouldOverrideUrlLoading, no app for " + url);
    					}
    				    return true;
    				}    	    	
    	};
    }    	
    
    WebChromeClient createWebChromeClient() {
    	return new WebChromeClient() {
    			@Override
    			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    		        // The base returns false, so execution goes on to log the message at the level
    		        // matching its console level; returning true marks the message as handled.
    		        if (super.onConsoleMessage(consoleMessage)) {				// base false
    		            return true;
    		        }
    				StringBuilder sb = new StringBuilder();
    				sb.append("[Web Console]");
    				sb.append(consoleMessage.message()).append(" line:").append(consoleMessage.lineNumber()).append(" source:").append(consoleMessage.sourceId());
    				ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
    				//noinspection all								
					switch (level) {
    					case TIP:
		    			    landenexLog.v(sb.toString());
    						break;
    					case LOG:
		    			    landenexLog.i(sb.toString());
    						break;
    					case WARNING:
		    			    landenexLog.w(sb.toString());
    						break;
    					case ERROR:
		    			    landenexLog.e(sb.toString());
    						break;
    					case DEBUG:
		    			    landenexLog.d(sb.toString());
    						break;
    				}
    				return true;
    			}    		
    	};
    }    	
    
    /**
     * The page calls this with a handler name and a JSON string, and it runs on the WebView's
     * script thread, not the UI thread. Names other than the five below are ignored.
     */
    @JavascriptInterface
	public void onWebBrowserCB( String handlerName, String data ) {
        landenexLog.i("landenexAgreementDialog onWebBrowserCB, " + handlerName + ","+ data );

        final landenexAgreementDialog that = this;
		
        //noinspection all
		switch( handlerName ) {

			case "agreeAgreement":
				
				if ( mCallback != null ) {
					mCallback.onAgree( that );
				}
				break;
							
			case "disagreeAgreement":
				
				if ( mCallback != null ) {
					mCallback.onDisagree( that );
				}
				break;
				
			case "close":
				
				if ( mCallback != null ) {
					mCallback.onClose( that );
				}
				break;

			case "appMounted":
				
				try {
					// Sends whatever mInitScript holds at this moment, so the page gets the data
					// from the latest initAgreementContent call made by any caller.
					executeJavaScript( mInitScript );
					if (mLanguage != null && mLanguage.length() > 0) {
						JsonObject script = new JsonObject();		                        
						script.addProperty("handlerName", "setupLanguage" );	                    
						script.addProperty("language", mLanguage );
						executeJavaScript( "handleUEMessage(`" + script.toString() + "`)" );
					}
				} catch (Exception err) {
		            landenexLog.e( "landenexAgreementDialog.onWebBrowserCB, appMounted failed, " + err.getMessage() );
		 			landenexLog.e(err.getStackTrace());
				}
				
				break;
				
			case "init":
				
				// Posted to the UI thread so the callbacks, which start activities, show toasts
				// and dismiss dialogs, run there.
				getOwnerActivity().runOnUiThread( () -> {

            		try {
	                    JsonObject json = landenexGsonUtil.fromJson( data, JsonObject.class );
	                    // With code 1000, as in {"code":1000,"data":{"agreementConfirmed":true}},
	                    // true is stored and onInit(true) is called; any other code passes the msg
	                    // field to onInitFailed.
	                    if ( json.get("code").getAsInt() == 1000 ) {
		                    JsonObject data_json = json.getAsJsonObject("data");
		                    boolean bConfirmed = data_json.get( "agreementConfirmed" ).getAsBoolean();
		                    landenexAgreementActivity.saveConfirm( getOwnerActivity(), bConfirmed );
		    				if ( mCallback != null ) {
		    					mCallback.onInit( that, bConfirmed );
		    				}	                    	
	                    } else {
		                    String error_msg = json.get( "msg" ).getAsString();
		    				if ( mCallback != null ) {
		    					mCallback.onInitFailed( that, error_msg );
		    				}	                    	
	                    }
            		} catch ( Exception err ) {
                        // Malformed JSON or a missing field also ends in onInitFailed, carrying
                        // the exception message.
                        landenexLog.e( "landenexAgreementActivity, init callback:," + err.getMessage() );
	    				if ( mCallback != null ) {
	    					mCallback.onInitFailed( that, err.getLocalizedMessage() );
	    				}	                    	
					}
				});
				
				break;
		}
	}
	
}
