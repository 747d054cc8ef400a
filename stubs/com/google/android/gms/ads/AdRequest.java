/*
 * Stand-in for the ads SDK's AdRequest (the ad service is not rebuilt here): a request keeps the test
 * devices it names, and each load that it starts is logged under the tag "Ads".
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdRequest
{
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final List<String> m_testDevices;

    private AdRequest(List<String> testDevices)
    {
        m_testDevices = testDevices;
    }

    /**
     * Logs a load of this request; one without an ad unit id fails as an invalid request, reported
     * on the main thread. Returns whether the load goes on.
     */
    boolean startLoad(String adKind, String adUnitId, final AdListener listener)
    {
        Log.i("Ads", adKind + " load: ad unit " + adUnitId + ", test devices " + m_testDevices);
        // An unset ad unit id fails through the listener here, whereas the ads SDK's loadAd throws
        // IllegalStateException when no ad unit id is set.
        if (!TextUtils.isEmpty(adUnitId))
        {
            return true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        });
        return false;
    }

    public static class Builder
    {
        private final List<String> m_testDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId)
        {
            m_testDevices.add(deviceId);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(new ArrayList<String>(m_testDevices));
        }
    }
}
