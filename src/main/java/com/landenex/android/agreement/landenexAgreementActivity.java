/*
 * Decides at launch whether the user must see the agreement page, then hands off to the next
 * activity. onCreate builds the init message from manifest meta-data. It then goes straight ahead
 * when a stored confirmation exists or the showAgreementInSplash meta-data is absent; otherwise it
 * opens landenexAgreementDialog and reacts to its callbacks. The choice is persisted in the
 * "landenexAgreement" SharedPreferences file under agreementConfirmed, read by getConfirm and
 * written by saveConfirm. The static initAgreement, confirmAgreement and showAgreement let script
 * callers reuse the dialog and reply through a JsMessageCallback; initAgreement is what builds the
 * dialog's init script for those callers.
 */
package com.landenex.android.agreement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.landenex.android.share.callback.JsMessageCallback;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;
import com.landenex.android.share.utils.landenexWindow;

import java.util.Locale;

/**
 * Gate activity. It shows the agreement dialog until the user has agreed once, then starts the
 * activity named by the "com.landenex.android.nextActivity" meta-data. The static helpers open the
 * same dialog for script callers.
 */
public class landenexAgreementActivity  extends Activity {

		/**
		 * Android requires window features to be requested before any content view exists, so the
		 * features and flags are set first; the flags make the window fullscreen, hardware
		 * accelerated and free to extend past the system bar limits.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN ); 
	        getWindow().setGravity(Gravity.FILL);
	        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

	        landenexWindow.hideSystemUI(getWindow());
	        
	        // Read before anything else so both later branches use the value saved by an earlier
	        // run; on a fresh install this is false.
	        boolean bConfirm = landenexAgreementActivity.getConfirm(this);
	        landenexLog.i( "landenexAgreementActivity.onCreate," + bConfirm );

	        Context Ctx = this.getApplicationContext();
	        
    		// All three values must be non-empty, or initAgreementContent shows a toast and
    		// returns false.
    		String AppJsonUrl 	= landenexTools.getApplicationMetaValue(Ctx, "com.landenex.android.AppJsonUrl");
	        String Channel 		= landenexTools.getApplicationMetaValue(Ctx, "com.landenex.android.Channel");
	        String AppVersion 	= landenexTools.getApplicationMetaValue(Ctx, "com.landenex.android.AppVersion");
	        // Any Chinese locale maps to "cn", so zh-TW gives "cn"; every other language, such as
	        // fr, gives "en".
	        String Language     = Locale.getDefault().getLanguage().startsWith("zh") ? "cn" : "en";

			// Builds the static init script that the dialog's page receives on appMounted, so it
			// has to run before showDialog below.
			if ( !landenexAgreementDialog.initAgreementContent( this , AppJsonUrl, Channel, AppVersion, Language ) ) {			
				landenexLog.e( "landenexAgreementActivity.onCreate, initAgreementContent failed" );
				// On failure the activity stays open with no dialog and without starting the next
				// activity.
				return;
			}

	        // A user who agreed in an earlier launch goes straight to the next activity and never
	        // sees the dialog.
	        if (bConfirm) {
	        	runOnUiThread( () -> {
		            EnterSplashActivity(null);
	         	});
	            return;
	        }
	        
	        try {
	            String showAgreementInSplash = landenexTools.getApplicationMetaValue(getApplicationContext(),"com.landenex.android.showAgreementInSplash");
	            landenexLog.i("landenexAgreementActivity.onCreate, showAgreementInSplash:"+ showAgreementInSplash);

	            // With no showAgreementInSplash meta-data, the dialog is skipped and the next
	            // activity starts even though nothing was confirmed.
	            if (showAgreementInSplash == null || showAgreementInSplash.isEmpty() ||
	                    showAgreementInSplash.substring(1).equalsIgnoreCase("false")) {
	            	runOnUiThread( () -> {
	            		EnterSplashActivity(null);
	            	});
	                return;
	            }

	        } catch (Exception e) {
	            // If reading the meta-data throws, control falls through and the dialog is shown.
	            landenexLog.e("landenexAgreementActivity.onCreate, " + e.getLocalizedMessage());
	            landenexLog.exception(e);
	        }

	        // Captured for the callbacks below, because inside them this refers to the anonymous
	        // callback object.
	        final Activity activity = this;

			landenexAgreementDialog.showDialog( this, new landenexAgreementDialogCallback() {
				// Shows the page's error message after 100 ms, then waits another second before
				// closing, so the toast is visible before the activity ends.
				@Override
                public void onInitFailed ( landenexAgreementDialog dialog, String error_msg ) {
                    new Handler().postDelayed( () -> {
                        landenexTools.showToast( activity, error_msg );
                        new Handler().postDelayed( () -> {
                            Finish( dialog );
                        }, 1000);
                    }, 100);
                }
				@Override
                public void onAgree( landenexAgreementDialog dialog ) {
                    // Stored before leaving, so the next launch takes the bConfirm shortcut above.
                    saveConfirm( activity, true );
                   	new Handler().postDelayed( () -> {
        				EnterSplashActivity( dialog );
					}, 100);
                }
				@Override
                public void onClose( landenexAgreementDialog dialog ) {
                    Finish( dialog );
               }
               @Override
               public void onDisagree( landenexAgreementDialog dialog ) {
            		// Storing false makes the next launch show the dialog again; the app then goes
            		// to the background and this activity finishes.
            		saveConfirm( activity , false );
 	               	new Handler().postDelayed( () -> {
	  	                Finish( dialog );
 					}, 100);                       
               }
               // Called with the confirmation state the page reported. If it is true the user
               // moves on; otherwise the page is sent a confirmAgreement message through its
               // handleUEMessage entry point.
               @Override
               public void onInit( landenexAgreementDialog dialog, boolean bConfirmed ) {
 
                   saveConfirm( activity, bConfirmed );
                   if ( bConfirmed ) {
   	               	new Handler().postDelayed( () -> {
   	    				EnterSplashActivity( dialog );
   					}, 100);
                   } else {
   	                JsonObject script = new JsonObject();		                        
   	                script.addProperty("handlerName", "confirmAgreement" );	                    
   	                dialog.executeJavaScript( "handleUEMessage(`" + script.toString() + "`)" );                    		           
                   }
               }            			
			});
        }
        
	    /**
	     * Starts the activity whose class name is in the nextActivity meta-data, then dismisses
	     * the dialog and finishes this activity with no transition animation. The dialog is null
	     * when this is called without one. If the class cannot be started, the exception is logged
	     * and this activity stays open.
	     */
	    private void EnterSplashActivity( landenexAgreementDialog dialog ) {
			landenexLog.i( "landenexAgreementActivity.EnterSplashActivity" );

        	try {
        		String startActivity = landenexTools.getApplicationMetaValue(getApplicationContext(), "com.landenex.android.nextActivity" );
            	landenexLog.i( "landenexAgreementActivity.EnterSplashActivity, startActivity:" + startActivity );

            	Intent intent = new Intent();
            	intent.setClassName(this, startActivity );
            	startActivity( intent );

	        	// The dialog is dismissed before finish() so its window is not left attached to a
	        	// finishing activity.
	        	if ( dialog != null ) {
	        		dialog.dismiss();
	        	}
	            finish();	        	
		        overridePendingTransition (0, 0);
        	} catch ( Exception e ) {
				landenexLog.e( "landenexAgreementActivity.EnterSplashActivity, " + e.getLocalizedMessage() );
				landenexLog.exception( e );
        	}
	    }
        
	    /**
	     * Every path that ends without agreement comes here: it closes the dialog, sends the whole
	     * task to the background and finishes this activity.
	     */
	    private void Finish( landenexAgreementDialog dialog ) {

			landenexLog.i( "landenexAgreementActivity.Finish" );

			if ( dialog != null ) {
				dialog.dismiss();
			}

			moveTaskToBack(true);
        	finish();
	    }
	    
	    /**
	     * Returns false when no value has ever been saved.
	     */
	    public static boolean getConfirm( Activity activity ) {
	        SharedPreferences sharedPreferences = activity.getSharedPreferences("landenexAgreement", Context.MODE_PRIVATE);
	        return sharedPreferences.getBoolean("agreementConfirmed", false);
	    }
	  
	    /**
	     * commit writes synchronously and returns whether the values reached persistent storage,
	     * so the stored choice is in place before the caller moves on; a failed write is only
	     * logged.
	     */
	    public static void saveConfirm( Activity activity, boolean bConfirm ) {
	        SharedPreferences sharedPreferences = activity.getSharedPreferences("landenexAgreement", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putBoolean("agreementConfirmed", bConfirm);
	        boolean b = editor.commit();
	        if (b) {
	            landenexLog.i("landenexAgreementActivity.saveConfirm succeed,"+bConfirm);
	        } else {
	            landenexLog.e("landenexAgreementActivity.saveConfirm falied," + bConfirm );
	        }
	    }
	    
	    /**
	     * Parses Params as a JSON object with appJsonUrl, channel, appVersion and language, builds
	     * the init script, and answers jsCallback under the name initAgreement. A parse or
	     * validation failure answers code -1 with agreementConfirmed false. Otherwise code 1000
	     * carries the stored confirmation, for example true after an earlier agree.
	     */
	    public static void initAgreement( Activity activity, String Params, JsMessageCallback jsCallback ) {
			if ( !landenexAgreementDialog.initAgreementContent( activity , Params) ) {			
				landenexLog.e( "landenexAgreementActivity.initAgreement failed" );
				jsCallback.onJsMessage("initAgreement", "{\"code\": -1, \"data\": {\"agreementConfirmed\": false}}" );
				return;
			}

			String ret;
			if ( getConfirm( activity ) ) {
				landenexLog.i( "landenexAgreementActivity.initAgreement, has confirmed" );
				ret = "{\"code\": 1000, \"data\": {\"agreementConfirmed\": true}}";
			} else {
				landenexLog.i( "landenexAgreementActivity.initAgreement succeed， has no confirmed" );
				ret = "{\"code\": 1000, \"data\": {\"agreementConfirmed\": false}}";
			}
			jsCallback.onJsMessage("initAgreement", ret );
	    }
	    
	    /**
	     * Opens the dialog for a script caller. On init it stores the page's state and always
	     * sends confirmAgreement, even when the user already agreed. Agree or disagree is stored,
	     * reported to jsCallback with an empty object, and then closes the dialog.
	     */
	    public static void confirmAgreement( Activity activity, JsMessageCallback jsCallback ) {
			landenexAgreementDialog.showDialog( activity, new landenexAgreementDialogCallback() {
				
				@Override
                public void onAgree( landenexAgreementDialog that ) {
                    saveConfirm( activity, true );
                    jsCallback.onJsMessage("agreeAgreement", "{}" );
                   	// The agree event arrives on the WebView's script thread, so the dismiss is
                   	// posted to the UI thread.
                   	activity.runOnUiThread(() -> {
	               		that.dismiss(); 
                   	});   
                }
				@Override
                public void onClose( landenexAgreementDialog that ) {
					// Close reports nothing to jsCallback and leaves the stored state unchanged.
					that.dismiss();                      
                }
				@Override
                public void onDisagree( landenexAgreementDialog that ) {
                    saveConfirm( activity, false );
                    jsCallback.onJsMessage("disagreeAgreement", "{}" );
                   	activity.runOnUiThread(() -> {
	               		that.dismiss(); 
                   	});   
               }
               @Override
               public void onInit( landenexAgreementDialog that , boolean bConfirmed ) {
                   saveConfirm( activity, bConfirmed );
                   JsonObject script = new JsonObject();                       
                   script.addProperty("handlerName", "confirmAgreement" );                               
                   that.executeJavaScript( "handleUEMessage(`" + script.toString() + "`)" );                    		           
               }
			});
	    }		
	    
	    /**
	     * Stores nothing and never calls jsCallback. Agree and disagree fall to the interface's
	     * empty defaults. On init the page gets a showAgreement message carrying tid as a decimal
	     * string, so 3 becomes "3".
	     */
	    public static void showAgreement( Activity activity, int tid, JsMessageCallback jsCallback ) {
			landenexAgreementDialog.showDialog( activity, new landenexAgreementDialogCallback() {

				@Override
                public void onClose( landenexAgreementDialog that ) {
                   	activity.runOnUiThread(() -> {
	               		that.dismiss(); 
                   	});   
               }
               @Override
               public void onInit( landenexAgreementDialog that , boolean bConfirmed ) {
                   JsonObject script = new JsonObject();                       
                   script.addProperty("handlerName", "showAgreement" );                               
                   script.addProperty("tid", String.format( Locale.getDefault(), "%d" , tid ) );                               
                   that.executeJavaScript( "handleUEMessage(`" + script.toString() + "`)" );                    		           
               }
			});
	    }		

}
