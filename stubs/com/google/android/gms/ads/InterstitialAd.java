/*
 * Stand-in for the ads SDK's InterstitialAd (the ad service is not rebuilt here): a load with an ad
 * unit id gives, on the main thread, a plain ad that show opens as a full-screen black dialog; the
 * ad is closed when that dialog is dismissed.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
    private final Context m_context;
    private String m_adUnitId = null;
    private AdListener m_adListener = new AdListener();
    private boolean m_loaded = false;

    public InterstitialAd(Context context)
    {
        m_context = context;
    }

    public void setAdUnitId(String adUnitId)
    {
        m_adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener)
    {
        m_adListener = listener;
    }

    public void loadAd(AdRequest request)
    {
        if (request.startLoad("interstitial", m_adUnitId, m_adListener))
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    m_loaded = true;
                    m_adListener.onAdLoaded();
                }
            });
        }
    }

    public boolean isLoaded()
    {
        return m_loaded;
    }

    public void show()
    {
        if (!m_loaded)
        {
            return;
        }
        m_loaded = false;
        Dialog ad = new Dialog(m_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ad.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                m_adListener.onAdClosed();
            }
        });
        ad.show();
        m_adListener.onAdOpened();
    }
}
