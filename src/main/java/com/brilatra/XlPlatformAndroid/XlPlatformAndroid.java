/*
 * Holds the host activity for the platform layer and offers native code small services built on
 * it: an exit confirmation dialog, the device id, and store pages for a publisher or an app.
 * ApplicationConext dereferences the stored activity, so Initialize must run before any method
 * that uses it, including those of the AdMob module. The host activity forwards activity results
 * here, and they go on to the in-app purchase module. Lifecycle events go on to the AdMob
 * singleton.
 */
package com.brilatra.XlPlatformAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.brilatra.XlPlatformAndroid.AdMob.XlPlatformAndroidAdMob;
import com.brilatra.XlPlatformAndroid.InAppPurchase.XlPlatformAndroidInAppPurchase;

public class XlPlatformAndroid
{
    /**
     * Set by Initialize and read by ApplicationActivity and ApplicationConext, which the AdMob
     * module also calls.
     */
    public static Activity s_appActivity = null;

    /**
     * Adds the keep-screen-on flag to the activity's window; nothing here clears it.
     */
    public static void Initialize(Activity applicationActivity)
    {
        s_appActivity = applicationActivity;

        // Keep screen on
        applicationActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) ;
    }

    public static Activity ApplicationActivity()
    {
        return s_appActivity;
    }

    /**
     * Returns the application context, not the activity; code that needs an activity, such as the
     * dialog or addContentView, calls ApplicationActivity instead.
     */
    public static Context ApplicationConext()
    {
        return s_appActivity.getApplicationContext();
    }

    /**
     * The dialog is built on the main thread with the activity as its context, hence the post.
     * Because it cannot be cancelled, the user must pick Yes or No. Each button notifies native
     * code.
     */
    static void ExitApplication()
    {
        Handler mainHandler =  new Handler(ApplicationConext().getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(ApplicationActivity()).setMessage("Are you sure you want to exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            nativeExitApplicationDelegatorYes();
                            // Killing the process skips normal activity shutdown, so the native
                            // Yes handler is the last of this app's code to run.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            nativeExitApplicationDelegatorNo();
                        }
                    })
                    .show();
            }
        });
    }

    static String GetDeviceID()
    {
        TelephonyManager tm = (TelephonyManager) ApplicationConext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Tries the market scheme first. If no app handles it, startActivity throws
     * ActivityNotFoundException, and the same publisher search opens as a web page. For the name
     * Foo, both URIs end in search?q=pub:Foo.
     */
    static void OpenPublisherPage(String publisherName)
    {
        try {
            //Try to load Google Play store if available
            Uri uri = Uri.parse("market://search?q=pub:" + publisherName);
            Intent intentStartStation = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required because the start goes through the application context, not an
            // activity; NO_HISTORY drops the store screen from the back stack once the user leaves
            // it.
            intentStartStation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentStartStation.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            ApplicationConext().startActivity(intentStartStation);
        }
        catch ( ActivityNotFoundException e)
        {
            // if Google Play is not installed, cause of exception
            // Load in the browser
            Uri uri = Uri.parse("http://play.google.com/store/search?q=pub:" + publisherName);
            Intent intentStartStation = new Intent(Intent.ACTION_VIEW, uri);
            intentStartStation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentStartStation.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            ApplicationConext().startActivity(intentStartStation);
        }

    }

    /**
     * Same two-step fallback as OpenPublisherPage, but it opens the details page keyed by package
     * name, e.g. details?id=com.example.game.
     */
    static void OpenAppPage(String appPackageName)
    {
        try {
            //Try to load Google Play store if available
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent intentStartStation = new Intent(Intent.ACTION_VIEW, uri);
            intentStartStation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentStartStation.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            ApplicationConext().startActivity(intentStartStation);
        }
        catch ( ActivityNotFoundException e)
        {
            // if Google Play is not installed, cause of exception
            // Load in the browser
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName);
            Intent intentStartStation = new Intent(Intent.ACTION_VIEW, uri);
            intentStartStation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentStartStation.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            ApplicationConext().startActivity(intentStartStation);
        }
    }

    /**
     * Passes the purchase module's boolean result straight back to the caller.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return XlPlatformAndroidInAppPurchase.onActivityResult(requestCode, resultCode, data);
    }

    static native void nativeExitApplicationDelegatorYes();
    static native void nativeExitApplicationDelegatorNo();

    /**
     * Pause, resume and destroy all go to the AdMob singleton, which applies them to the banner
     * only.
     */
    public static void Event_Pause()
    {
        XlPlatformAndroidAdMob.GetInstance().Event_Pause();
    }

    public static void Event_Resume()
    {
        XlPlatformAndroidAdMob.GetInstance().Event_Resume();
    }

    public static void Event_Destroy()
    {
        XlPlatformAndroidAdMob.GetInstance().Event_Destroy();
    }

}
