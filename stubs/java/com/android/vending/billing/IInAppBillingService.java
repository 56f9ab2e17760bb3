/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. Whatever binder
 * the bind hands over, asInterface answers with this stand-in: it owns no subscription and
 * refuses every purchase (the user did not pay). Only a test's own call to
 * Stub.setOwnedSubscriptions gives it a subscription.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;

public interface IInAppBillingService extends IInterface {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final int BILLING_RESPONSE_RESULT_OK = 0;
		private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
		private static ArrayList<String> ownedSubscriptions = new ArrayList<String>();

		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub() {};
		}

		/** For tests only: the subscriptions the user owns from now on. */
		public static void setOwnedSubscriptions(String... skus) {
			ownedSubscriptions = new ArrayList<String>(Arrays.asList(skus));
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
					"subs".equals(type) ? new ArrayList<String>(ownedSubscriptions) : new ArrayList<String>());
			return bundle;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
			return bundle;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
