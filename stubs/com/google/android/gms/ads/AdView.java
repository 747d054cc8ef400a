/*
 * Stand-in for the ads SDK's banner view (the ad service is not rebuilt here): a plain view. A load
 * with an ad unit id gives a plain ad that takes the full width at the ad size's height, and reports
 * it loaded once it has been laid out, so that its width and height are real.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
    private AdSize m_adSize = AdSize.SMART_BANNER;
    private String m_adUnitId = null;
    private AdListener m_adListener = new AdListener();
    private boolean m_hasAd = false;
    private boolean m_reportLoaded = false;
    private boolean m_destroyed = false;

    public AdView(Context context)
    {
        super(context);
    }

    public void setAdSize(AdSize adSize)
    {
        m_adSize = adSize;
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
        if (!m_destroyed && request.startLoad("banner", m_adUnitId, m_adListener))
        {
            m_hasAd = true;
            m_reportLoaded = true;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int height = m_hasAd ? m_adSize.getHeightInPixels(getContext()) : 0;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (m_reportLoaded && getHeight() > 0)
        {
            m_reportLoaded = false;
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!m_destroyed)
                    {
                        m_adListener.onAdLoaded();
                    }
                }
            });
        }
    }

    public void pause()
    {
        // Pausing and resuming only log here, while the SDK's banner stops and restarts its
        // refreshing.
        Log.i("Ads", "banner paused");
    }

    public void resume()
    {
        Log.i("Ads", "banner resumed");
    }

    public void destroy()
    {
        m_destroyed = true;
        Log.i("Ads", "banner destroyed");
    }
}
