/*
 * Connects the shared payment-channel interface to a Google pay helper. init builds the helper
 * once and copies connection settings from the channel config JSON into static fields of
 * SdkServerApi. purchase and startQuery then forward to the helper, so init must come first.
 */
package com.landenex.android.channel.google;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.landenex.android.share.IsnsdkPayChannel;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.IQueryPurchasesCallback;
import com.landenex.android.share.callback.ISkuDetailsResponseCallback;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;

import java.util.List;

public class landenexPayChannel implements IsnsdkPayChannel {
	@Override
	public void init(Activity activity, String channelCfgJson) {
		if(payHelper==null){
			payHelper = new GooglePayHelper(activity);
		}

		// A missing key makes get return null and the next call throw. Malformed JSON also throws.
		// Either failure is only logged, and fields already assigned stay set. The helper was
		// created above, so it exists even when parsing fails.
		try{
			JsonObject cfg = landenexGsonUtil.fromJson(channelCfgJson, JsonObject.class);

			SdkServerApi.appId = cfg.get("appId").getAsString();
			SdkServerApi.deviceId = cfg.get("deviceId").getAsString();
			SdkServerApi.deviceName = cfg.get("deviceName").getAsString();
			SdkServerApi.region = cfg.get("region").getAsString();
			String srvUrl = cfg.get("srvUrl").getAsString();

			// Adds a trailing slash when one is missing, so "srv/api" becomes "srv/api/" and
			// "srv/api/" stays unchanged.
			SdkServerApi.baseUrl = srvUrl;
			if (!SdkServerApi.baseUrl.endsWith("/")){
				SdkServerApi.baseUrl += "/";
			}

		}catch (Exception e){
			landenexLog.e(e.getMessage());
			landenexLog.e(e.getStackTrace());
		}
	}

	@Override
	public void purchase(String productId, IPurchaseCallback purchaseCallback){
		// Without a helper, the purchase is only logged and the callback is never invoked.
		if (payHelper==null){
			landenexLog.e("ChannelSDK.purchase, payHelper is null");
			return;
		}
		payHelper.purchase(productId, purchaseCallback);
	}

	public void setQueryPurchasesCallback(IQueryPurchasesCallback callback) {

	}

	public void querySkuDetails(List<String> skuList, String SkuType, ISkuDetailsResponseCallback callback) {

	}

	/**
	 * Unlike purchase, this has no null guard, so calling it before init throws.
	 */
	@Override
	public void startQuery() {
		payHelper.startQuery();
	}

	GooglePayHelper payHelper;
}
