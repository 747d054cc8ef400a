/*
 * Robolectric tests of XlPlatformAndroidAdMob, driven through its static calls. They check the
 * codes it reports to native code, the messages it logs under the Ads tag, and where the banner
 * view sits in the activity's content. Each test builds MainActivity through setup and idles the
 * main looper so that posted ad work runs before anything is asserted. told formats the native
 * delegator call for a code, and the expected code sequences are exactly those the assertions
 * list.
 */
package com.brilatra.XlPlatformAndroid.AdMob;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.brilatra.blockpuzzleinfinity.TestSupport.idleUntil;
import static com.brilatra.blockpuzzleinfinity.TestSupport.logged;
import static com.brilatra.blockpuzzleinfinity.TestSupport.toldNative;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.brilatra.blockpuzzleinfinity.MainActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XlPlatformAndroidAdMobTest
{
    private ActivityController<MainActivity> controller;
    private final XlPlatformAndroidAdMob admob = XlPlatformAndroidAdMob.GetInstance();

    @Before
    public void start()
    {
        // The singleton outlives each test's activity: start every test as a fresh game would.
        admob.m_testMode = false;
        admob.m_interstitial = null;
        admob.m_banner_adView = null;
        // setup runs create, start and resume, so the activity is already resumed before any
        // banner exists. That is why the lifecycle test's first logged event comes from its own
        // later pause.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String told(int code)
    {
        return "nativeXlPlatformAndroidAdMobDelegator(" + code + ")";
    }

    private static void idle()
    {
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void interstitialLoadsShowsClosesAndLoadsAgain()
    {
        // A load and then a show, each followed by an idle, report 2 and then 4; dismissing the
        // shown dialog adds 5.
        XlPlatformAndroidAdMob.BannerInterstitial_Load("interstitial-unit");
        idle();
        XlPlatformAndroidAdMob.BannerInterstitial_Show();
        idle();
        assertEquals(List.of(told(2), told(4)), toldNative());

        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        idle();
        assertEquals(List.of(told(2), told(4), told(5)), toldNative());

        // Two loads in one looper pass add only one 2.
        XlPlatformAndroidAdMob.BannerInterstitial_Load("interstitial-unit");
        XlPlatformAndroidAdMob.BannerInterstitial_Load("interstitial-unit");
        idle();
        assertEquals(List.of(told(2), told(4), told(5), told(2)), toldNative());
    }

    @Test
    public void interstitialShowWithoutALoadedAdFails()
    {
        // A show with nothing loaded reports 6, and a load with an empty unit id reports 3.
        XlPlatformAndroidAdMob.BannerInterstitial_Show();
        idle();
        assertEquals(List.of(told(6)), toldNative());

        XlPlatformAndroidAdMob.BannerInterstitial_Load("");
        idle();
        assertEquals(List.of(told(6), told(3)), toldNative());

        XlPlatformAndroidAdMob.BannerInterstitial_Load("interstitial-unit");
        // A show made in the same pass as its load is reported with 7, ahead of the load's 2, so
        // it does not wait for that load.
        XlPlatformAndroidAdMob.BannerInterstitial_Show();
        idle();
        assertEquals(List.of(told(6), told(3), told(7), told(2)), toldNative());
    }

    @Test
    public void testModeNamesTheTestDeviceInLaterRequests()
    {
        // Destroying the banner between the two shows makes the second show issue a new load
        // request, the first one made after TestMode_Set.
        XlPlatformAndroidAdMob.BannerAd_Show("banner-unit");
        idle();
        XlPlatformAndroidAdMob.BannerAd_Destroy();
        XlPlatformAndroidAdMob.TestMode_Set();
        XlPlatformAndroidAdMob.BannerAd_Show("banner-unit");
        idle();
        List<String> loads = logged("Ads");
        // Only load messages are compared, so other banner log lines don't affect the result.
        loads.removeIf(message -> !message.contains("load"));
        assertEquals(List.of("banner load: ad unit banner-unit, test devices []",
                "banner load: ad unit banner-unit, test devices [YOUR_TEST_DEVICE_ID]"), loads);
    }

    @Test
    public void bannerShowsAtTheBottomHidesAndIsRebuiltAfterDestroy() throws InterruptedException
    {
        // Two shows in one pass still leave one banner in content, and native code is told its
        // size exactly once.
        XlPlatformAndroidAdMob.BannerAd_Show("banner-unit");
        XlPlatformAndroidAdMob.BannerAd_Show("banner-unit");
        idle();
        AdView banner = admob.m_banner_adView;
        FrameLayout content = controller.get().findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertSame(content, banner.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getWidth() > 0 && banner.getHeight() > 0);
        assertEquals(List.of("nativeXlPlatformAndroidAdMobBannerSize(" + banner.getWidth() + "," + banner.getHeight() + ")"), toldNative());
        assertEquals(Color.BLACK, ((ColorDrawable) banner.getBackground()).getColor());

        XlPlatformAndroidAdMob.BannerAd_Hide();
        // idleUntil keeps idling until the banner turns invisible, instead of relying on a single
        // idle.
        idleUntil(() -> banner.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // A show after a hide reuses the same AdView and makes it visible again.
        XlPlatformAndroidAdMob.BannerAd_Show("banner-unit");
        idle();
        assertSame(banner, admob.m_banner_adView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A show followed by a destroy in the same pass ends with the banner destroyed. The next
        // show builds a new AdView, and content still holds only one child.
        XlPlatformAndroidAdMob.BannerAd_Show("banner-unit");
        XlPlatformAndroidAdMob.BannerAd_Destroy();
        idle();
        assertTrue(logged("Ads").contains("banner destroyed"));
        XlPlatformAndroidAdMob.BannerAd_Show("banner-unit");
        idle();
        assertNotSame(banner, admob.m_banner_adView);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void activityLifecycleReachesTheBanner()
    {
        XlPlatformAndroidAdMob.BannerAd_Show("banner-unit");
        idle();
        // stop adds no event: the four logged events come from pause, resume, pause and destroy.
        controller.pause().resume().pause().stop().destroy();
        idle();
        List<String> events = logged("Ads");
        events.removeIf(message -> message.contains("load"));
        assertEquals(List.of("banner paused", "banner resumed", "banner paused", "banner destroyed"), events);
    }
}
