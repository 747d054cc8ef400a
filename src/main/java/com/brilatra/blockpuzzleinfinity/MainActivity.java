/*
 * Loads the native game library when the class is initialized, so it is in place before onCreate
 * hands this activity to XlPlatformAndroid, and forwards lifecycle calls there. An activity result
 * goes to super only when XlPlatformAndroid.onActivityResult returns false. On destroy,
 * XlPlatformAndroid is told before super.onDestroy runs.
 */
package com.brilatra.blockpuzzleinfinity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilatra.XlPlatformAndroid.XlPlatformAndroid;

/**
 * The launcher activity: loads the game's native library and joins XlPlatformAndroid to Android.
 */
public class MainActivity extends Activity
{
    static
    {
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        XlPlatformAndroid.Initialize(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!XlPlatformAndroid.onActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        XlPlatformAndroid.Event_Pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        XlPlatformAndroid.Event_Resume();
    }

    @Override
    protected void onDestroy()
    {
        XlPlatformAndroid.Event_Destroy();
        super.onDestroy();
    }
}
