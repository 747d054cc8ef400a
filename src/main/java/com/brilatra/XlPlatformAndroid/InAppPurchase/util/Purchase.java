/*
 * Parses the store's purchase JSON. productId and purchaseToken are required, and a missing one
 * throws JSONException; a missing developerPayload becomes empty text. The sku and token stay
 * package-visible for IabHelper and Inventory, while the raw JSON and signature are used only by
 * toString.
 */
package com.brilatra.XlPlatformAndroid.InAppPurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, parsed from the store's purchase data, kept with that data and its signature.
 */
public class Purchase
{
	final String m_sku;
	final String m_token;
	private final String m_developerPayload;
	private final String m_originalJson;
	private final String m_signature;

	Purchase(String purchaseData, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(purchaseData);
		m_sku = json.getString("productId");
		m_token = json.getString("purchaseToken");
		m_developerPayload = json.optString("developerPayload");
		m_originalJson = purchaseData;
		m_signature = signature;
	}

	public String getDeveloperPayload()
	{
		return m_developerPayload;
	}

	@Override
	public String toString()
	{
		return "Purchase(" + m_sku + "): " + m_originalJson + ", signature " + m_signature;
	}
}
