/*
 * Stand-in for the store's in-app billing service (billing services are not rebuilt here): a plain
 * in-memory store of in-app items, API version 3. It answers unpaid: its purchase screen ends
 * cancelled and nothing becomes owned. Only a test's own call to sellWith makes it sell: from then
 * on its purchase screen ends OK, with purchase data signed by the key that the test handed in.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context m_context;
    private PrivateKey m_sellingKey = null;
    private Intent m_purchaseScreen = null;
    /** Owned items by sku: purchase data, its signature and its token. */
    private final Map<String, String[]> m_owned = new LinkedHashMap<String, String[]>();

    public BillingServiceStandIn(Context context)
    {
        m_context = context;
    }

    /** A test's own call: from now on the purchase screen sells, signing with this key. */
    public synchronized void sellWith(PrivateKey signingKey)
    {
        m_sellingKey = signingKey;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // Only API version 3 and type "inapp" count as supported, and the package name is never
        // checked; the store's service also supports subscriptions of type "subs".
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload)
    {
        Bundle answer = new Bundle();
        int response = isBillingSupported(apiVersion, packageName, type);
        if (response == RESULT_OK && m_owned.containsKey(sku))
        {
            response = RESULT_ITEM_ALREADY_OWNED;
        }
        answer.putInt("RESPONSE_CODE", response);
        if (response == RESULT_OK)
        {
            m_purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("packageName", packageName).putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(m_context, 0, m_purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    /** The last purchase screen that a buy intent opened, as it ends: what its opener gets back. */
    public synchronized ActivityResult finishPurchaseScreen() throws GeneralSecurityException, JSONException
    {
        if (m_sellingKey == null)
        {
            return new ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
        }
        String sku = m_purchaseScreen.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        String purchaseData = new JSONObject()
                .put("packageName", m_purchaseScreen.getStringExtra("packageName"))
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", m_purchaseScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(m_sellingKey);
        signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        m_owned.put(sku, new String[] { purchaseData, signature, token });
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle answer = new Bundle();
        int response = isBillingSupported(apiVersion, packageName, type);
        answer.putInt("RESPONSE_CODE", response);
        if (response == RESULT_OK)
        {
            ArrayList<String> purchaseData = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String[] item : m_owned.values())
            {
                purchaseData.add(item[0]);
                signatures.add(item[1]);
            }
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        }
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, String[]> item : m_owned.entrySet())
        {
            if (item.getValue()[2].equals(purchaseToken))
            {
                m_owned.remove(item.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
