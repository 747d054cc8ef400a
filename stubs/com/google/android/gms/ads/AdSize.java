/*
 * Stand-in for the ads SDK's AdSize (the ad service is not rebuilt here): only the smart banner, as
 * high as the screen's height calls for, at the full width.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Resources;

public final class AdSize
{
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize()
    {
    }

    int getHeightInPixels(Context context)
    {
        Resources resources = context.getResources();
        int screenHeightDp = resources.getConfiguration().screenHeightDp;
        int heightDp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        return Math.round(heightDp * resources.getDisplayMetrics().density);
    }
}
