package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Google Play in-app billing service, which can't be had here. It is started
 * like the real service, but there is no store behind it: billing is reported as unavailable and
 * every purchase request is answered with no purchase, so nothing is ever bought through it.
 */
public class BillingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means no client can bind to this service.
		return null;
	}

	/**
	 * Whether the store can take in-app purchases on this device. No store is reachable.
	 */
	static boolean checkBillingSupported() {
		// Callers see billing as unavailable on every device.
		return false;
	}

	/**
	 * The store's answer to a purchase request: the purchase record, or null when nothing was
	 * bought. Without a store the item is never bought.
	 */
	static BillingHelper.Transaction requestPurchase(Context activityContext, String productId) {
		// BillingHelper stores this null in latestPurchase, so every request reads as nothing
		// bought.
		return null;
	}
}
