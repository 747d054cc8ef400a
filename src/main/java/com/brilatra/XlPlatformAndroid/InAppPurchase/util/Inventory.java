/*
 * Maps each sku to its verified purchase as queryPurchases adds them; a second purchase with the
 * same sku replaces the first.
 */
package com.brilatra.XlPlatformAndroid.InAppPurchase.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app items that the user owns, as a query found them, by sku.
 */
public class Inventory
{
	private final Map<String, Purchase> m_purchases = new HashMap<String, Purchase>();

	/** The owned item's purchase, or null when the sku isn't owned. */
	public Purchase getPurchase(String sku)
	{
		return m_purchases.get(sku);
	}

	void addPurchase(Purchase purchase)
	{
		m_purchases.put(purchase.m_sku, purchase);
	}
}
