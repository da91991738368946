package com.landenex.android.agreement;

/**
 * Events from the agreement page. Only onClose and onInit must be implemented.
 */
public interface landenexAgreementDialogCallback {

	void onClose( landenexAgreementDialog pay );
	
	void onInit( landenexAgreementDialog pay, boolean bConfirmed );
	
	default void onAgree( landenexAgreementDialog pay ) {};
	
	default void onDisagree( landenexAgreementDialog pay ) {};
	
	default void onInitFailed( landenexAgreementDialog dialog, String err ) {};
}
