/*
 * Gives tests the messages logged under a tag during a run, read from Robolectric's ShadowLog, and
 * a way to drive the main looper until the work posted to it has run.
 */
package com.brilatra.blockpuzzleinfinity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests read of a run: the log, and the main looper driven until work off it is done. */
public final class TestSupport
{
    private TestSupport()
    {
    }

    /** Each message that the tag logged, in order. */
    public static List<String> logged(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What the game library stand-in was told, call by call. */
    public static List<String> toldNative()
    {
        return logged("GameLibrary");
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 5000;
        // Idling once before the first check runs work that is already queued, so a condition that
        // already holds costs no sleep.
        shadowOf(getMainLooper()).idle();
        // After five seconds this returns quietly with the condition still false, so callers must
        // check the condition themselves.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
    }
}
