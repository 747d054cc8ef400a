/*
 * Robolectric tests of XlPlatformAndroid's static services after MainActivity.onCreate has
 * initialized it. They cover the stored activity and context, the screen kept on, the exit dialog,
 * the telephony device id, and opening store pages with a web fallback. Native callbacks are
 * checked through toldNative, and the page tests read the next activity the application started.
 */
package com.brilatra.XlPlatformAndroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.brilatra.blockpuzzleinfinity.TestSupport.toldNative;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.brilatra.blockpuzzleinfinity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XlPlatformAndroidTest
{
    private Application app;
    private MainActivity activity;

    @Before
    public void start()
    {
        app = RuntimeEnvironment.getApplication();
        // setup runs onCreate, which calls XlPlatformAndroid.Initialize with this activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startStoresTheActivityAndKeepsTheScreenOn()
    {
        assertSame(activity, XlPlatformAndroid.ApplicationActivity());
        assertEquals("com.brilatra.blockpuzzleinfinity", XlPlatformAndroid.ApplicationConext().getPackageName());
        int flags = activity.getWindow().getAttributes().flags;
        // The flag is read from this activity's window attributes, so it must be set on this
        // activity's own window.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    private AlertDialog exitDialog()
    {
        // The dialog is looked up only after the main looper is idled, since it appears during
        // that idle.
        XlPlatformAndroid.ExitApplication();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage());
        return dialog;
    }

    @Test
    public void exitAsksFirstAndEndsOnlyOnYes()
    {
        // No tells native code and leaves the process alive. Yes tells native code and kills the
        // process, which ShadowProcess records instead of ending the test run.
        exitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("nativeExitApplicationDelegatorNo()"), toldNative());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("nativeExitApplicationDelegatorNo()", "nativeExitApplicationDelegatorYes()"), toldNative());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void deviceIdIsTheTelephonyDeviceId()
    {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // GetDeviceID must return the TelephonyManager device id unchanged, and reading it
        // requires READ_PHONE_STATE, so the permission is granted first.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", XlPlatformAndroid.GetDeviceID());
    }

    private String nextStartedPage()
    {
        // Takes the next started activity off the application's queue, so each call checks exactly
        // one page opening.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    /** A device without the store app: only a browser handles the http page. */
    private void withoutStoreApp()
    {
        // checkActivities makes starting an activity that nothing resolves fail. The one browser
        // registered handles only http and https views, so a store-scheme page can no longer open.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void publisherPageOpensInTheStoreElseInTheBrowser() throws Exception
    {
        // Without resolution checks, the store-scheme search page is started. Once only a browser
        // handles views, the same call falls back to an http page for the same publisher.
        XlPlatformAndroid.OpenPublisherPage("Brilatra");
        assertEquals("market://search?q=pub:Brilatra", nextStartedPage());

        withoutStoreApp();
        XlPlatformAndroid.OpenPublisherPage("Brilatra");
        assertEquals("http://play.google.com/store/search?q=pub:Brilatra", nextStartedPage());
    }

    @Test
    public void appPageOpensInTheStoreElseInTheBrowser() throws Exception
    {
        // The app page follows the same rule: the store scheme first, and the http details page
        // when nothing handles that scheme.
        XlPlatformAndroid.OpenAppPage("com.brilatra.blockpuzzleinfinity");
        assertEquals("market://details?id=com.brilatra.blockpuzzleinfinity", nextStartedPage());

        withoutStoreApp();
        XlPlatformAndroid.OpenAppPage("com.brilatra.blockpuzzleinfinity");
        assertEquals("http://play.google.com/store/apps/details?id=com.brilatra.blockpuzzleinfinity", nextStartedPage());
    }
}
