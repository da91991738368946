/*
 * Events a landenexAgreementDialog reports to its owner; only onClose and onInit must be
 * implemented, and the rest default to doing nothing.
 */
package com.landenex.android.agreement;

public interface landenexAgreementDialogCallback {

	void onClose( landenexAgreementDialog dialog );
	
	void onInit( landenexAgreementDialog dialog, boolean bConfirmed );
	
	default void onAgree( landenexAgreementDialog dialog ) {};
	
	default void onDisagree( landenexAgreementDialog dialog ) {};
	
	default void onInitFailed( landenexAgreementDialog dialog, String err ) {};
}
