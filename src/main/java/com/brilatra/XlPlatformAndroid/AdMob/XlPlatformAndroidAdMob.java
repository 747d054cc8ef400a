/*
 * Bridges native code to the Google Mobile Ads SDK on Android. It manages one interstitial and one
 * banner, both held by an eagerly created singleton. The static entry points store the ad unit id
 * on the caller's thread, then post the view work to the main looper. There the ad object is
 * created, given a listener and loaded, with a test-device request when test mode is set.
 * Interstitial state changes and show errors go back to native code as CallbackToNative codes, and
 * a loaded banner's size goes back through a second native method. Pause, resume and destroy
 * events from the host activity reach the banner through the Event_ methods.
 */
package com.brilatra.XlPlatformAndroid.AdMob;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.brilatra.XlPlatformAndroid.XlPlatformAndroid;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class XlPlatformAndroidAdMob
{
    /**
     * Only the integer codes cross to native code, not the names, so renumbering a constant
     * changes what the native receiver sees for that state.
     */
    public enum CallbackToNative
    {
        State_Interstitial_None                         (0),
        State_Interstitial_InLoading                    (1),
        State_Interstitial_Loaded                       (2),
        State_Interstitial_LoadFailed                   (3),
        State_Interstitial_Opened                       (4),
        State_Interstitial_Closed                       (5),
        State_Interstitial_Show_Error_Object_Null       (6),
        State_Interstitial_Show_Error_NotLoaded         (7);

        private int code;
        private CallbackToNative(int code) { this.code = code; }

        public int getCode() { return code; }

        /**
         * Reverse map from code to constant, filled once by the static block below; get returns
         * null for a code with no constant, e.g. get(8).
         */
        private static final Map<Integer, CallbackToNative> lookup = new HashMap<Integer, CallbackToNative>();

        static
        {
            for (CallbackToNative s : EnumSet.allOf(CallbackToNative.class))
                lookup.put(s.getCode(), s);
        }

        public static CallbackToNative get(int code) {
            return lookup.get(code);
        }
    }


    private final static String TAG =  "XlPlatformAndroidAdMob";

    /**
     * Created when the class loads, so GetInstance needs no locking, and the static methods all
     * work on these same fields.
     */
    private static final XlPlatformAndroidAdMob s_Instance = new XlPlatformAndroidAdMob();
    public static XlPlatformAndroidAdMob GetInstance()
    {
        return s_Instance;
    }

    /**
     * Read only when a request is built, so TestMode_Set must come before the load or show call it
     * should affect; nothing here sets it back to false.
     */
    boolean         m_testMode              = false;

    /**
     * Null until the first banner build task runs on the main thread, and null again after
     * BannerAd_Destroy; the banner methods test it to choose between building, revealing and doing
     * nothing.
     */
    AdView          m_banner_adView         = null;
    /**
     * Created inside the build task, which runs on the main thread, so it is bound to the main
     * looper; the reveal and hide paths post through it.
     */
    Handler         m_banner_handler        = null;
    String          m_banner_identifier     = null;

    /**
     * Non-null from the start of a load until the ad fails to load or is closed; the listener
     * clears it at those points so a later load can begin.
     */
    InterstitialAd  m_interstitial          = null;
    private Handler m_interstitial_handler  = null;
    String          m_interstitial_identifier = null;

    private XlPlatformAndroidAdMob()
    {
        m_testMode              = false;

        m_banner_adView         = null;
        m_banner_handler        = null;
    }

    /**
     * Only the banner reacts to lifecycle events; an interstitial in progress is left as it is.
     */
    public void Event_Resume()
    {
        XlPlatformAndroidAdMob.GetInstance().BannerAd_Resume();
    }

    public void Event_Pause()
    {
        XlPlatformAndroidAdMob.GetInstance().BannerAd_Pause();
    }

    public void Event_Destroy()
    {
        XlPlatformAndroidAdMob.GetInstance().BannerAd_Destroy();
    }

    public static void TestMode_Set()
    {
        XlPlatformAndroidAdMob.GetInstance().m_testMode = true;
    }

    /**
     * Does nothing while an interstitial exists, whether it is loading, loaded or on screen; a new
     * one can be requested only after the listener has cleared the field on failure or close.
     */
    public static void BannerInterstitial_Load(String adIdentifier)
    {
        if (XlPlatformAndroidAdMob.GetInstance().m_interstitial == null)
        {
            // Stored before posting because the main-thread task reads the id from this field, not
            // from the parameter.
            XlPlatformAndroidAdMob.GetInstance().m_interstitial_identifier = adIdentifier;

            // The field stays null until the posted task runs, so repeated calls made before then
            // each post a task.
            Handler mainHandler =  new Handler(XlPlatformAndroid.ApplicationConext().getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();
                    // An earlier call's task has already started the load.
                    if (admob.m_interstitial != null)
                    {
                        return;
                    }

                    admob.m_interstitial = new InterstitialAd(XlPlatformAndroid.ApplicationConext());
                    admob.m_interstitial.setAdUnitId(admob.m_interstitial_identifier);

                    admob.m_interstitial.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdLoaded()
                        {
                            nativeXlPlatformAndroidAdMobDelegator(CallbackToNative.State_Interstitial_Loaded.getCode());
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode)
                        {
                            // Cleared before native code is told, so a Load issued from inside
                            // that native callback passes the null check and retries.
                            XlPlatformAndroidAdMob.GetInstance().m_interstitial = null;
                            nativeXlPlatformAndroidAdMobDelegator(CallbackToNative.State_Interstitial_LoadFailed.getCode());
                        }

                        @Override
                        public void onAdOpened()
                        {
                            nativeXlPlatformAndroidAdMobDelegator(CallbackToNative.State_Interstitial_Opened.getCode());
                        }

                        @Override
                        public void onAdClosed()
                        {
                            // After this, a Show reports code 6 until Load is called again.
                            XlPlatformAndroidAdMob.GetInstance().m_interstitial = null;
                            nativeXlPlatformAndroidAdMobDelegator(CallbackToNative.State_Interstitial_Closed.getCode());
                        }
                    });

                    if (admob.m_testMode == true)
                    {
                        // request test ads for the registered test device
                        AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("YOUR_TEST_DEVICE_ID")
                            .build();

                        admob.m_interstitial.loadAd(adRequest);
                    }
                    else
                    {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        admob.m_interstitial.loadAd(adRequest);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread and ends in one of three outcomes. The ad is shown, and the listener
     * then reports Opened and later Closed. Code 7 is sent while the ad is still loading. Code 6
     * is sent when Load was never called, or the last load failed or was closed.
     */
    public static void BannerInterstitial_Show()
    {
        Handler mainHandler =  new Handler(XlPlatformAndroid.ApplicationConext().getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (XlPlatformAndroidAdMob.GetInstance().m_interstitial != null)
                {
                    if (XlPlatformAndroidAdMob.GetInstance().m_interstitial.isLoaded())
                    {
                        XlPlatformAndroidAdMob.GetInstance().m_interstitial.show();
                    }
                    else
                    {
                        nativeXlPlatformAndroidAdMobDelegator(CallbackToNative.State_Interstitial_Show_Error_NotLoaded.getCode());
                    }
                }
                else
                {
                    nativeXlPlatformAndroidAdMobDelegator(CallbackToNative.State_Interstitial_Show_Error_Object_Null.getCode());
                }
            }
        });
    }

    /**
     * On the first call, or after Destroy, the banner is built, added to the activity and loaded;
     * otherwise the existing view is only made visible, and the new identifier is kept for the
     * next rebuild.
     */
    public static void BannerAd_Show(String adIdentifier)
    {
        final XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();

        if (admob.m_banner_adView == null)
        {
            Handler mainHandler =  new Handler(XlPlatformAndroid.ApplicationConext().getMainLooper());
            admob.m_banner_identifier = adIdentifier;

            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();
                    // An earlier call's task has already built the banner.
                    if (admob.m_banner_adView != null)
                    {
                        return;
                    }

                    admob.m_banner_adView = new AdView(XlPlatformAndroid.ApplicationConext());
                    // The pixel size of a smart banner is known only after layout, which is why it
                    // is read in onAdLoaded and not here.
                    admob.m_banner_adView.setAdSize(AdSize.SMART_BANNER);
                    admob.m_banner_adView.setAdUnitId(admob.m_banner_identifier);

                    admob.m_banner_adView.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdLoaded()
                        {
                            super.onAdLoaded();
                            // BannerAd_Destroy can clear the field while an ad is loading, leaving
                            // no view to measure.
                            if (XlPlatformAndroidAdMob.GetInstance().m_banner_adView == null)
                            {
                                return;
                            }

                            // getWidth and getHeight return the view's laid-out size in pixels.
                            nativeXlPlatformAndroidAdMobBannerSize(XlPlatformAndroidAdMob.GetInstance().m_banner_adView.getWidth(),
                                                                   XlPlatformAndroidAdMob.GetInstance().m_banner_adView.getHeight());
                            // A view's background is null by default, so the strip stays
                            // see-through until an ad has loaded and this turns it black.
                            XlPlatformAndroid.ApplicationActivity().runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();
                                    admob.m_banner_adView.setBackgroundColor(Color.BLACK);
                                }
                            });
                        }
                    });

                    // Full width and only as tall as the ad, pinned to bottom centre;
                    // addContentView lays it over the activity's existing content rather than
                    // replacing it.
                    FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    adParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    XlPlatformAndroid.ApplicationActivity().addContentView(admob.m_banner_adView, adParams);
                    admob.m_banner_adView.setVisibility(View.VISIBLE);

                    if (XlPlatformAndroidAdMob.GetInstance().m_testMode == true)
                    {
                        // request test ads for the registered test device
                        AdRequest adRequest = new AdRequest.Builder()
                                .addTestDevice("YOUR_TEST_DEVICE_ID")
                                .build();

                        admob.m_banner_adView.loadAd(adRequest);
                    }
                    else
                    {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        admob.m_banner_adView.loadAd(adRequest);
                    }

                    // later show/hide requests are posted through this handler
                    admob.m_banner_handler = new Handler();
                }
            });
        }
        else
        {
            // The view already exists, so this path only reveals it; the live view keeps the unit
            // id it was built with, whatever identifier is passed now.
            Handler mainHandler =  new Handler(XlPlatformAndroid.ApplicationConext().getMainLooper());
            admob.m_banner_identifier = adIdentifier;

            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();

                    // Hands off again to the banner handler, which runs the visibility change on
                    // the main thread.
                    admob.m_banner_handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();
                            // Checked again because Destroy may clear the field between posting
                            // and running.
                            if (admob.m_banner_adView != null)
                            {
                                admob.m_banner_adView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The field is nulled on the caller's thread, so the next BannerAd_Show builds and loads a new
     * view. The old view is destroyed and taken out of the layout on the main thread.
     */
    public static void BannerAd_Destroy()
    {
        XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();
        if (admob.m_banner_adView != null)
        {
            // Held in a final local so the posted task still reaches the old view after the field
            // has been cleared.
            final AdView adView = admob.m_banner_adView;
            admob.m_banner_adView = null;
            new Handler(XlPlatformAndroid.ApplicationConext().getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    adView.destroy();
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
            });
        }
    }

    /**
     * INVISIBLE keeps the banner loaded and in the layout, so BannerAd_Show can reveal it without
     * a new request; does nothing when there is no banner.
     */
    public static void BannerAd_Hide()
    {
        XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();
        if (admob.m_banner_adView != null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();

                    // post through the banner handler
                    admob.m_banner_handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();
                            if (admob.m_banner_adView != null)
                            {
                                admob.m_banner_adView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            };

            // The background thread only forwards the task to the banner handler; the visibility
            // change itself runs on the main thread.
            new Thread(runnable).start();
        }
    }

    /**
     * Forwards the activity's resume to the AdView; does nothing when no banner exists.
     */
    public void BannerAd_Resume()
    {
        if (m_banner_adView != null)
        {
            m_banner_adView.resume();
        }
    }

    public void BannerAd_Pause()
    {
        if (m_banner_adView != null)
        {
            m_banner_adView.pause();
        }
    }

    /**
     * Implemented in native code and called from main-thread listeners and posted tasks, with a
     * CallbackToNative code as the argument.
     */
    static native void nativeXlPlatformAndroidAdMobDelegator(int callbackCode);
    static native void nativeXlPlatformAndroidAdMobBannerSize(int width, int height);
}
