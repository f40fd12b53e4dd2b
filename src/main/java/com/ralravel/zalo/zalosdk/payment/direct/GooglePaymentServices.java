package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.content.Intent;

import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.googlebilling.IabResult;
import com.ralravel.zalo.zalosdk.googlebilling.Inventory;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;
import com.ralravel.zalo.zalosdk.googlebilling.SkuDetails;

/**
 * Google Play billing through IabHelper; keeps the last queried inventory for getPricesDev.
 */
public class GooglePaymentServices {
	/**
	 * Null until setupGoogleBilling. Every other method uses it, so setup comes first.
	 */
	IabHelper mHelper;
	Inventory inventory;

	public void setupGoogleBilling(Activity activity, String strKey, IabHelper.OnIabSetupFinishedListener listener) {
		mHelper = new IabHelper(activity, strKey);
		// Setup is asynchronous; the listener reports when billing is ready or has failed.
		mHelper.startSetup(listener);
	}

	public void queryInventoryAsync(final IabHelper.QueryInventoryFinishedListener listener) {
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isSuccess()) {
					// A failed query keeps the previous inventory, so getPricesDev answers from
					// the last successful one.
					inventory = inv;
				}
				// The caller hears failures too, with the inventory as given.
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
		mHelper.consumeAsync(purchase, listener);
	}

	/** pID is the product (sku), sID its item type. */
	public void launchPurchaseFlow(Activity act, String pID, String sID, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String uniqueIdGoogleBilling) {
		mHelper.launchPurchaseFlow(act, pID, sID, requestCode, listener, uniqueIdGoogleBilling);
	}

	/** The product's price in the queried inventory, "" when it is not there. */
	public String getPricesDev(String itemType, String inappProductId) {
		// Answers "" before any successful query.
		SkuDetails details = inventory == null ? null : inventory.getSkuDetails(inappProductId);
		return details == null ? "" : details.getPrice();
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for request codes that are not the purchase flow's, so the caller handles
		// those itself.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void destroy() {
		// After dispose, billing needs setupGoogleBilling again.
		mHelper.dispose();
	}
}
