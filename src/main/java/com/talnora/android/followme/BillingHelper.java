package com.talnora.android.followme;

import android.content.Context;
import android.os.Handler;

/**
 * Static front of the billing service. A purchase request is answered through the completed
 * handler, with latestPurchase holding the purchase record, or null when nothing was bought.
 */
public class BillingHelper {

	/**
	 * Written before the completed handler is messaged, so the handler reads the answer to this
	 * request; null when nothing was bought.
	 */
	public static Transaction latestPurchase;
	private static Handler completedHandler;

	public static class Transaction {
		public enum PurchaseState { PURCHASED, CANCELLED, REFUNDED }

		public String orderId;
		public String productId;
		public PurchaseState purchaseState;
		public long purchaseTime;

		public boolean isPurchased() {
			return purchaseState == PurchaseState.PURCHASED;
		}
	}

	public static boolean isBillingSupported() {
		return BillingService.checkBillingSupported();
	}

	public static void requestPurchase(Context activityContext, String productId) {
		latestPurchase = BillingService.requestPurchase(activityContext, productId);
		// Without a handler, the answer is only kept in latestPurchase.
		if (completedHandler != null) {
			completedHandler.sendEmptyMessage(0);
		}
	}

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}
}
