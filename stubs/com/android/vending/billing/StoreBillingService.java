/*
 * Stand-in for the Play Store's billing service (the store is not part of this code). It lists
 * app_premium with a price and owns nothing: its buy intent opens StoreBuyActivity, whose result
 * is a cancel. Only tests add to OWNED.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingService extends Service {
	public static final String PRODUCT = "app_premium", PRICE = "$1.99";
	private static final int RESULT_OK = 0, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_NOT_OWNED = 8;

	/** Owned purchases: purchase JSON to its signature. */
	public static final Map<String, String> OWNED = new LinkedHashMap<String, String>();

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return "inapp".equals(type) ? RESULT_OK : RESULT_ITEM_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				if (sku.equals(PRODUCT)) details.add("{\"productId\":\"" + PRODUCT + "\",\"type\":\"inapp\",\"price\":\"" + PRICE + "\"}");
			Bundle bundle = response(RESULT_OK);
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			if (!sku.equals(PRODUCT)) return response(RESULT_ITEM_UNAVAILABLE);
			Intent buy = new Intent(StoreBillingService.this, StoreBuyActivity.class).putExtra("ITEM_ID", sku);
			Bundle bundle = response(RESULT_OK);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, buy, PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Type and continuationToken are ignored, and no INAPP_PURCHASE_ITEM_LIST or
			// INAPP_CONTINUATION_TOKEN is returned in this stub. The Play Store's billing service
			// also returns those keys.
			Bundle bundle = response(RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(OWNED.keySet()));
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(OWNED.values()));
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
			try {
				for (String purchaseData : OWNED.keySet())
					if (new JSONObject(purchaseData).optString("purchaseToken").equals(purchaseToken)) {
						OWNED.remove(purchaseData);
						return RESULT_OK;
					}
				return RESULT_ITEM_NOT_OWNED;
			} catch (JSONException e) {
				throw new RemoteException(e.toString());
			}
		}
	};

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
