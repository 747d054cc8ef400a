/*
 * Binds the store's billing service, checks that it supports API 3 in-app items, then buys, lists
 * and consumes those items, checking each purchase's RSA signature against the app's public key.
 * startSetup must succeed before the other operations can work: only a passed check stores the
 * service in m_service. Each operation reads that field once into a local and returns a not-set-up
 * result while it is null. Listing and consuming run on new threads. Buying asks for a buy intent
 * inside a task on the main looper, and the screen's answer returns through handleActivityResult,
 * matched by the saved request code and listener. Other listeners are posted to the main looper,
 * but handleActivityResult calls its listener directly on the thread that calls it.
 */
package com.brilatra.XlPlatformAndroid.InAppPurchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API version 3, in-app items) through a bound
 * service. A purchase counts only when its signature verifies against the app's public key. Work
 * that calls the service runs off the main thread, and every listener is called on the main thread.
 */
public class IabHelper
{
	/**
	 * The store response codes this class names. Any other store code passes through unchanged
	 * inside an IabResult.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	// IabHelper's own results
	static final int IABHELPER_EXCEPTION = -1;
	static final int IABHELPER_BAD_RESPONSE = -2;
	static final int IABHELPER_VERIFICATION_FAILED = -3;
	static final int IABHELPER_NOT_SET_UP = -4;

	/**
	 * Sent with every service call; setup succeeds only if isBillingSupported accepts it.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context m_context;
	private final String m_base64PublicKey;
	/**
	 * Bound to the main looper whatever thread builds the helper, so every posted listener call
	 * runs on the main thread.
	 */
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
	private boolean m_debugLog = false;

	private ServiceConnection m_serviceConnection = null;
	/**
	 * Null until checkBillingSupported accepts the service, and null again after a disconnect or
	 * dispose. It is volatile because it is written on the setup thread and the main thread and
	 * read on worker threads. Each operation copies it once into a local, so it cannot turn null
	 * between the check and the call.
	 */
	private volatile IInAppBillingService m_service = null;

	/**
	 * Together with m_purchaseListener, this describes the one purchase screen that may be open. A
	 * new launch overwrites both, and handleActivityResult clears the listener so that a result is
	 * answered once.
	 */
	private int m_purchaseRequestCode;
	private OnIabPurchaseFinishedListener m_purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey)
	{
		// The application context is kept instead of the one passed in, so the binding and the
		// package-name lookups are tied to the application, not to an activity.
		m_context = context.getApplicationContext();
		m_base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		m_debugLog = enable;
	}

	private void logDebug(String message)
	{
		if (m_debugLog)
		{
			Log.d(TAG, message);
		}
	}

	/**
	 * Binds the store's billing service; the set-up succeeds only when it supports API 3 in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Kept in a field so that dispose can unbind the same connection object.
		m_serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				// isBillingSupported is a remote call, so it runs on a new thread rather than on
				// the thread that delivers the connection.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						finishSetup(listener, checkBillingSupported(service));
					}
				}).start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// Later operations now return not-set-up until setup runs again; the setup
				// listener isn't told.
				m_service = null;
			}
		};

		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		// If binding fails, the connection is dropped so dispose won't unbind it, and setup fails
		// with code 3. The listener is still posted to the main looper, not called directly.
		if (!m_context.bindService(bind, m_serviceConnection, Context.BIND_AUTO_CREATE))
		{
			m_serviceConnection = null;
			finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	private IabResult checkBillingSupported(IInAppBillingService service)
	{
		// asInterface gives null for a null binder, and that is reported the same way as a missing
		// service.
		if (service == null)
		{
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try
		{
			int response = service.isBillingSupported(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP);
			// Any nonzero answer, for example 3, goes to the listener unchanged, and the service
			// is not stored.
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return new IabResult(response, "Billing v3 is not supported for in-app items.");
			}
			// The service is stored only after it passes the check, so no operation can reach a
			// service that failed it.
			m_service = service;
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_EXCEPTION, "Remote exception while setting up in-app billing: " + e);
		}
	}

	private void finishSetup(final OnIabSetupFinishedListener listener, final IabResult result)
	{
		logDebug("Setup: " + result);
		// Posting keeps the listener on the main thread whether finishSetup runs on the setup
		// thread or, after a failed bind, on the caller's thread.
		m_mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onIabSetupFinished(result);
			}
		});
	}

	/** Unbinds the billing service; the helper can't be used afterwards. */
	public void dispose()
	{
		// Only an active binding is unbound. A second dispose, or one after a failed bind, just
		// clears the fields.
		if (m_serviceConnection != null)
		{
			m_context.unbindService(m_serviceConnection);
			m_serviceConnection = null;
		}
		m_service = null;
		// With the listener cleared, a late purchase-screen result makes handleActivityResult
		// return false.
		m_purchaseListener = null;
	}

	private static IabResult notSetUp()
	{
		return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
	}

	/**
	 * Asks the store for a buy intent and opens its purchase screen; the screen's result comes back
	 * through handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData)
	{
		// The whole launch runs on the main looper, including getBuyIntent, because
		// startIntentSenderForResult starts from the activity. Failures reach the listener from
		// this task as well.
		m_mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				IabResult failure;
				IInAppBillingService service = m_service;
				if (service == null)
				{
					failure = notSetUp();
				}
				else try
				{
					Bundle buyIntent = service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku,
							ITEM_TYPE_INAPP, extraData);
					// Bundle.getInt gives 0 when RESPONSE_CODE is missing, so a bundle without it
					// is treated as OK and its buy intent is used.
					int response = buyIntent.getInt(RESPONSE_CODE);
					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
						// The request code and listener are saved before the screen starts, so
						// even a result that arrives at once can be matched.
						m_purchaseRequestCode = requestCode;
						m_purchaseListener = listener;
						logDebug("Launching the purchase screen for " + sku + ", request code " + requestCode);
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
								0, 0, 0);
						// On success the listener waits for handleActivityResult; only the failure
						// paths below call it here.
						return;
					}
					failure = new IabResult(response, "Unable to buy item " + sku + ".");
				}
				catch (RemoteException | IntentSender.SendIntentException e)
				{
					failure = new IabResult(IABHELPER_EXCEPTION, "Could not buy " + sku + ": " + e);
				}
				// A failure also clears any listener left by an earlier launch, so
				// handleActivityResult ignores that launch's result.
				m_purchaseListener = null;
				listener.onIabPurchaseFinished(failure, null);
			}
		});
	}

	/**
	 * Takes the purchase screen's result: returns false for other request codes. A purchase succeeds
	 * only when the screen ended OK with response 0 and its data's signature verifies.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The listener check also rejects results when no purchase is pending, which matters
		// because the saved request code starts at 0.
		if (requestCode != m_purchaseRequestCode || m_purchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		// The listener is cleared before it runs, so a repeated result with the same code returns
		// false.
		m_purchaseListener = null;

		// Missing data counts as error 6, while data without RESPONSE_CODE counts as 0 and goes on
		// to verification.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		Purchase purchase = null;
		IabResult result;
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
		{
			// A nonzero store code always wins. Otherwise the screen's result decides:
			// RESULT_CANCELED with response 0 gives 1, and any other non-OK result with response 0
			// gives 6.
			int failure = response != BILLING_RESPONSE_RESULT_OK ? response
					: resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
					: BILLING_RESPONSE_RESULT_ERROR;
			result = new IabResult(failure, "Purchase not completed (activity result " + resultCode + ").");
		}
		else if (!verifyPurchase(purchaseData, signature))
		{
			// Verification comes before parsing, so unsigned or wrongly signed data is never
			// turned into a Purchase, and the listener gets null.
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for the purchase.");
		}
		else try
		{
			purchase = new Purchase(purchaseData, signature);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
		}
		catch (JSONException e)
		{
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
		}
		logDebug("Purchase: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		// Returns true whenever the code matched a pending purchase, whatever the outcome, so the
		// caller doesn't pass the result on.
		return true;
	}

	/** Lists the owned in-app items whose signatures verify. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Inventory inventory = new Inventory();
				final IabResult result = queryPurchases(inventory);
				logDebug("Query inventory: " + result);
				m_mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// If the query fails partway, the partly filled inventory is dropped and
						// the listener gets null.
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory)
	{
		IInAppBillingService service = m_service;
		if (service == null)
		{
			return notSetUp();
		}
		try
		{
			// Pages are fetched until the store returns no continuation token; the first request
			// sends null to start from the beginning.
			String continuationToken = null;
			do
			{
				Bundle owned = service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP,
						continuationToken);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					return new IabResult(response, "Error querying owned items.");
				}
				ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists pair up by index, so a missing list or a length mismatch fails the
				// whole query with -2.
				if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size())
				{
					return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items came without their data or signatures.");
				}
				for (int i = 0; i < purchaseData.size(); i++)
				{
					// A bad signature drops only that item, with a warning; the query still
					// succeeds without it.
					if (verifyPurchase(purchaseData.get(i), signatures.get(i)))
					{
						// If a verified item's JSON lacks productId or purchaseToken, the
						// JSONException fails the whole query with -2.
						inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
					}
					else
					{
						Log.w(TAG, "Signature verification failed, item left out: " + purchaseData.get(i));
					}
				}
				// A missing or empty token ends the loop, just as null does.
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			}
			while (!TextUtils.isEmpty(continuationToken));
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory query successful.");
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_EXCEPTION, "Remote exception while querying owned items: " + e);
		}
		catch (JSONException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
		}
	}

	/** Consumes the purchase, so that the item is no longer owned. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final IabResult result = consume(purchase);
				logDebug("Consume: " + result);
				m_mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase)
	{
		IInAppBillingService service = m_service;
		if (service == null)
		{
			return notSetUp();
		}
		try
		{
			// The purchase token, not the sku, names what to consume. The store's code is returned
			// unchanged, so a nonzero answer becomes a failed result, not an exception.
			int response = service.consumePurchase(API_VERSION, m_context.getPackageName(), purchase.m_token);
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ")
					+ purchase.m_sku + ".");
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_EXCEPTION, "Remote exception while consuming " + purchase.m_sku + ": " + e);
		}
	}

	/** Whether the signature is the purchase data's, signed with the key that matches the app's public key. */
	private boolean verifyPurchase(String purchaseData, String signature)
	{
		// Null or empty data or signature fails without touching the key.
		if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature))
		{
			return false;
		}
		try
		{
			// The key is decoded and parsed on every call. Bad Base64 throws
			// IllegalArgumentException and a bad key encoding throws GeneralSecurityException;
			// both are caught below as a failed verification.
			PublicKey publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(m_base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			// The signature covers the exact UTF-8 bytes of the data string, so the data must be
			// checked exactly as received, before any parsing.
			verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}
