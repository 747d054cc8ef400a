/*
 * Connects native code to Google Play in-app billing through one shared IabHelper. Initialize
 * creates the helper and starts its setup. Purchase, QueryPurchaseRecord and RemovePurchaseRecord
 * each start an asynchronous helper call, and the matching listener reports the outcome by passing
 * a CallbackToNative code to the native delegator. Query and remove save their product identifier
 * in instance fields that the inventory listeners read later, so a second call of the same kind
 * made before the first finishes makes both listeners see the newer identifier. Activity results
 * reach the helper only through onActivityResult, so the hosting activity must forward them.
 */
package com.brilatra.XlPlatformAndroid.InAppPurchase;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.brilatra.XlPlatformAndroid.InAppPurchase.util.IabHelper;
import com.brilatra.XlPlatformAndroid.InAppPurchase.util.IabResult;
import com.brilatra.XlPlatformAndroid.InAppPurchase.util.Inventory;
import com.brilatra.XlPlatformAndroid.InAppPurchase.util.Purchase;
import com.brilatra.XlPlatformAndroid.XlPlatformAndroid;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class XlPlatformAndroidInAppPurchase
{
	/**
	 * Result codes sent across to native code; the explicit integer is what crosses, not the
	 * ordinal, so the native side must use the same numbers.
	 */
	public static enum CallbackToNative
	{
		Result_Initialized(0),
		Result_NotInitialized(1),
		Result_Purchase_Success(2),
		Result_Purchase_Fail(3),
		Result_Purchase_Cancel(4),
		Result_Purchase_NetworkError(5),
		Result_QueryPurchaseRecord_Exist(6),
		Result_QueryPurchaseRecord_NotExist(7),
		Result_QueryPurchaseRecord_QueryFail(8),
		Result_RemovePurchaseRecord_Success(9),
		Result_RemovePurchaseRecord_Fail(10),
		;

		private int _code;

		private CallbackToNative(int code)
		{
			this._code = code;
		}

		public int getCode()
		{
			return this._code;
		}

		/**
		 * Filled once when the class loads, so get maps an integer back to its constant in
		 * constant time; an integer with no constant yields null.
		 */
		private static final Map<Integer, CallbackToNative> lookup = new HashMap<Integer, CallbackToNative>();

		static
		{
			for (CallbackToNative s : EnumSet.allOf(CallbackToNative.class))
			{
				lookup.put(s.getCode(), s);
			}
		}

		public static CallbackToNative get(int code)
		{
			return lookup.get(code);
		}
	}

	// ///////////////////////
	// Local data members
	// ///////////////////////

	private static final XlPlatformAndroidInAppPurchase s_Instance = new XlPlatformAndroidInAppPurchase();
	/**
	 * Null before Initialize and after Finalize; QueryPurchaseRecord, RemovePurchaseRecord and
	 * Purchase dereference it without a check, so Initialize must have been called first.
	 */
	private IabHelper m_IabHelper = null;

	/**
	 * Holds the product identifier between QueryPurchaseRecord and its listener, because the
	 * listener receives only the result and the inventory.
	 */
	private String m_queryPurchaseRecordProductIdentifier = null;
	private String m_removePurchaseRecordProductIdentifier = null;

	/**
	 * Passed to launchPurchaseFlow as the activity request code.
	 */
	private static final int RC_REQUEST = 10001;

	// ///////////////////////
	// Local methods
	// ///////////////////////

	private XlPlatformAndroidInAppPurchase()
	{
	}

	private static XlPlatformAndroidInAppPurchase GetInstance()
	{
		return s_Instance;
	}

	private void alert(String message)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(XlPlatformAndroid.ApplicationConext());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d("XlPlatformAndroidInAppPurchase", "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Logs at error level and shows the same text in a dialog; in this class it is used only when
	 * billing setup fails.
	 */
	private void complain(String message)
	{
		Log.e("XlPlatformAndroidInAppPurchase", "Error: " + message);
		alert("Error: " + message);
	}

	// ///////////////////////
	// Global methods
	// ///////////////////////

	public static void Initialize(String applicationPublicKey)
	{
		// Disposes any earlier helper first, so calling Initialize again replaces the old helper
		// instead of leaving two alive.
		Finalize();

		GetInstance().m_IabHelper = new IabHelper(XlPlatformAndroid.ApplicationConext(), applicationPublicKey);

		GetInstance().m_IabHelper.enableDebugLogging(true);

		GetInstance().m_IabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				Log.d("XlPlatformAndroidInAppPurchase", "Setup finished.");

				// A failed setup only complains to the user; native code receives no callback in
				// this case.
				if (!result.isSuccess())
				{
					GetInstance().complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Finalize may have run while setup was still pending; in that case nothing is
				// reported.
				if (GetInstance().m_IabHelper == null)
				{
					return;
				}

				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_Initialized.getCode());
			}
		});
	}

	public static void Finalize()
	{
		if (GetInstance().m_IabHelper != null)
		{
			GetInstance().m_IabHelper.dispose();
			// Cleared so that the listener guards treat billing as shut down and a second Finalize
			// does nothing.
			GetInstance().m_IabHelper = null;
		}
	}

	public static void QueryPurchaseRecord(String productIdentifier)
	{
		GetInstance().m_queryPurchaseRecordProductIdentifier = productIdentifier;
		// Returns at once; the answer arrives later through
		// mGotInventoryListenerForQueryPurchaseRecord.
		GetInstance().m_IabHelper.queryInventoryAsync(GetInstance().mGotInventoryListenerForQueryPurchaseRecord);
	}

	public static void RemovePurchaseRecord(String productIdentifier)
	{
		GetInstance().m_removePurchaseRecordProductIdentifier = productIdentifier;
		GetInstance().m_IabHelper.queryInventoryAsync(GetInstance().mGotInventoryListenerForRemovePurchaseRecord);
	}

	public static void Purchase(String productIdentifier)
	{
		Log.d("XlPlatformAndroidInAppPurchase", "Upgrade button clicked; launching purchase flow for upgrade.");

		String payload = "";

		GetInstance().m_IabHelper.launchPurchaseFlow(XlPlatformAndroid.ApplicationActivity(), productIdentifier, RC_REQUEST,
				GetInstance().mPurchaseFinishedListener, payload);
	}

	private boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();

		return true;
	}

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListenerForQueryPurchaseRecord = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d("XlPlatformAndroidInAppPurchase", "Query inventory finished.");

			// With the helper disposed, the query is reported as a query failure, not as
			// Result_NotInitialized.
			if (XlPlatformAndroidInAppPurchase.GetInstance().m_IabHelper == null)
			{
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_QueryPurchaseRecord_QueryFail
						.getCode());
				return;
			}

			if (result.isFailure())
			{
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_QueryPurchaseRecord_QueryFail
						.getCode());
				return;
			}

			Log.d("XlPlatformAndroidInAppPurchase", "Query inventory was successful.");

			// A null purchase means the product is not owned, so the product is reported as not
			// existing.
			Purchase PurchaseRecord = inventory
					.getPurchase(XlPlatformAndroidInAppPurchase.GetInstance().m_queryPurchaseRecordProductIdentifier);

			boolean purchaseRecordExist = (PurchaseRecord != null && verifyDeveloperPayload(PurchaseRecord));

			if (purchaseRecordExist)
			{
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_QueryPurchaseRecord_Exist.getCode());
			}
			else
			{
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_QueryPurchaseRecord_NotExist.getCode());
			}
		}
	};

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListenerForRemovePurchaseRecord = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d("XlPlatformAndroidInAppPurchase", "Query inventory finished.");

			// Unlike the query listener, a disposed helper here is reported as
			// Result_NotInitialized.
			if (XlPlatformAndroidInAppPurchase.GetInstance().m_IabHelper == null)
			{
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_NotInitialized.getCode());
				return;
			}

			if (result.isFailure())
			{
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_RemovePurchaseRecord_Fail.getCode());
				return;
			}

			Log.d("XlPlatformAndroidInAppPurchase", "Query inventory was successful.");

			Purchase PurchaseRecord = inventory
					.getPurchase(XlPlatformAndroidInAppPurchase.GetInstance().m_removePurchaseRecordProductIdentifier);

			boolean purchaseRecordExist = (PurchaseRecord != null && verifyDeveloperPayload(PurchaseRecord));

			if (purchaseRecordExist)
			{
				// Consuming the purchase is what clears the ownership record; the final code comes
				// from mConsumeFinishedListener, so this branch reports nothing itself.
				GetInstance().m_IabHelper.consumeAsync(PurchaseRecord, mConsumeFinishedListener);
			}
			else
			{
				// A product that is not owned counts as a failed removal, not a success.
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_RemovePurchaseRecord_Fail.getCode());
			}
		}
	};

	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d("XlPlatformAndroidInAppPurchase", "Consumption finished. Purchase: " + purchase + ", result: "
					+ result);

			// Finalize may have run while the consume call was pending.
			if (XlPlatformAndroidInAppPurchase.GetInstance().m_IabHelper == null)
			{
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_NotInitialized.getCode());
				return;
			}

			if (result.isSuccess())
			{
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_RemovePurchaseRecord_Success.getCode());
			}
			else
			{
				// handle error
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_RemovePurchaseRecord_Fail.getCode());
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d("XlPlatformAndroidInAppPurchase", "Purchase finished1: " + result);
			Log.d("XlPlatformAndroidInAppPurchase", "Purchase finished2: " + purchase);

			// With the helper disposed, the purchase outcome is dropped and native code gets no
			// callback, whereas the query and remove listeners do report in that case.
			if (XlPlatformAndroidInAppPurchase.GetInstance().m_IabHelper == null)
			{
				return;
			}

			if (result.isFailure())
			{
				Log.d("XlPlatformAndroidInAppPurchase", "Purchase fail message : " + result.getMessage());
				// Any failed result is reported as Result_Purchase_Fail, whatever its cause.
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_Purchase_Fail.getCode());
				Log.d("XlPlatformAndroidInAppPurchase", "Error purchasing: " + result);
				return;
			}

			if (!verifyDeveloperPayload(purchase))
			{
				Log.d("XlPlatformAndroidInAppPurchase", "Error purchasing. Authenticity verification failed: "
						+ result);
				nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_Purchase_Fail.getCode());
				return;
			}

			Log.d("XlPlatformAndroidInAppPurchase", "Purchase successful.");

			nativeXlInAppPurchaseAndroidDelegator(CallbackToNative.Result_Purchase_Success.getCode());
		}
	};

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// With no helper there is nothing to route the result to, so false is returned; otherwise
		// the helper's own handleActivityResult answer is returned.
		if (GetInstance().m_IabHelper == null)
		{
			return false;
		}

		return GetInstance().m_IabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// ///////////////////////
	// Native methods
	// ///////////////////////

	private static native void nativeXlInAppPurchaseAndroidDelegator(int res);
}
