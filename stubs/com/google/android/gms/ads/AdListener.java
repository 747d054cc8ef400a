/*
 * Stand-in for the ads SDK's AdListener (the ad service is not rebuilt here): the callbacks that the
 * stand-in ads report to, each empty until a caller overrides it.
 */
package com.google.android.gms.ads;

public class AdListener
{
    public void onAdLoaded()
    {
    }

    public void onAdFailedToLoad(int errorCode)
    {
    }

    public void onAdOpened()
    {
    }

    public void onAdClosed()
    {
    }
}
