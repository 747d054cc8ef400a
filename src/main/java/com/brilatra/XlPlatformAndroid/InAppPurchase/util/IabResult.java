/*
 * Pairs a response code with a message. Only code 0 counts as success, so both the store's nonzero
 * codes and IabHelper's negative codes, such as -3 for a failed signature, are failures; toString
 * shows both for logs.
 */
package com.brilatra.XlPlatformAndroid.InAppPurchase.util;

/**
 * The outcome of an in-app billing operation: the store's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message for people.
 */
public class IabResult
{
	private final int m_response;
	private final String m_message;

	public IabResult(int response, String message)
	{
		m_response = response;
		m_message = message;
	}

	public boolean isSuccess()
	{
		return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return m_message;
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_message + " (response " + m_response + ")";
	}
}
