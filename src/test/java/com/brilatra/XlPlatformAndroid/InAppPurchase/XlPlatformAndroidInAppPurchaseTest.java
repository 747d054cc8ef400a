/*
 * Robolectric tests of XlPlatformAndroidInAppPurchase as reached through MainActivity and
 * IabHelper. The test supplies the bound billing service object and a fresh RSA key pair that
 * plays the game's key. Each test checks, in order, the codes sent to native code. Setup and
 * queries finish on other threads, so toldNativeAfter keeps idling until enough calls have
 * arrived. Purchases are completed by the store object and delivered through the activity's
 * onActivityResult.
 */
package com.brilatra.XlPlatformAndroid.InAppPurchase;

import static android.os.Looper.getMainLooper;
import static com.brilatra.blockpuzzleinfinity.TestSupport.idleUntil;
import static com.brilatra.blockpuzzleinfinity.TestSupport.toldNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;

import com.android.vending.billing.BillingServiceStandIn;
import com.brilatra.blockpuzzleinfinity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XlPlatformAndroidInAppPurchaseTest
{
    private Application app;
    private MainActivity activity;
    private BillingServiceStandIn store;
    private KeyPair gameKeys;

    @Before
    public void start() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        store = new BillingServiceStandIn(app);
        // Registering the object under the store package's billing component lets IabHelper's bind
        // intent, which is aimed at that package, connect to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        gameKeys = newKeyPair();
    }

    @After
    public void finish()
    {
        // Runs after every test, passed or failed, so each test's Initialize follows a Finalize.
        XlPlatformAndroidInAppPurchase.Finalize();
    }

    private static KeyPair newKeyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static String told(int code)
    {
        return "nativeXlInAppPurchaseAndroidDelegator(" + code + ")";
    }

    /** Waits until native code has been told this many things, and returns all that it was told. */
    private static List<String> toldNativeAfter(int count) throws InterruptedException
    {
        idleUntil(() -> toldNative().size() >= count);
        return toldNative();
    }

    /** Sets up billing with the game's public key, as the game does. */
    private void initialize()
    {
        // getEncoded gives the X.509 form that verifyPurchase reads with X509EncodedKeySpec, and
        // the standard Base64 alphabet decodes with Android's Base64.DEFAULT.
        XlPlatformAndroidInAppPurchase.Initialize(Base64.getEncoder().encodeToString(gameKeys.getPublic().getEncoded()));
    }

    /** Buys through the store's purchase screen, whose result reaches the activity as Android would hand it. */
    private void buy(String sku) throws Exception
    {
        XlPlatformAndroidInAppPurchase.Purchase(sku);
        // Idling lets the posted purchase work start the screen, which is recorded as the
        // activity's last intent-sender request.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10001, request.requestCode);
        ActivityResult screen = store.finishPurchaseScreen();
        // The result is sent back with the request's own code, so it matches the pending purchase.
        shadowOf(activity).callOnActivityResult(request.requestCode, screen.getResultCode(), screen.getResultData());
    }

    @Test
    public void setUpTellsNativeCodeItIsInitialized() throws InterruptedException
    {
        initialize();
        // Setup answers from a background thread through the main looper, so toldNativeAfter waits
        // for the first call, code 0.
        assertEquals(List.of(told(0)), toldNativeAfter(1));
    }

    @Test
    public void setUpWithoutBillingServiceComplains() throws InterruptedException
    {
        // With the bind action unbindable, bindService returns false and IabHelper fails setup
        // with code 3. The test expects an alert dialog and no call to native code.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        initialize();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Problem setting up in-app billing"));
        assertEquals(List.of(), toldNative());
    }

    @Test
    public void purchaseSucceedsOnlyWhenPaidAndSignedWithTheGameKey() throws Exception
    {
        initialize();
        toldNativeAfter(1);
        // Before sellWith, the store's sale ends with 3. A sale signed with an unrelated key,
        // which verifyPurchase rejects, also ends with 3. Only a sale signed with the game's
        // private key gives 2.
        buy("gem");
        assertEquals(List.of(told(0), told(3)), toldNative());

        store.sellWith(newKeyPair().getPrivate());
        buy("gem");
        assertEquals(List.of(told(0), told(3), told(3)), toldNative());

        store.sellWith(gameKeys.getPrivate());
        buy("coin");
        assertEquals(List.of(told(0), told(3), told(3), told(2)), toldNative());
    }

    @Test
    public void queryFindsOnlyVerifiedPurchases() throws Exception
    {
        initialize();
        toldNativeAfter(1);
        // With nothing bought, the query reports 7.
        XlPlatformAndroidInAppPurchase.QueryPurchaseRecord("gem");
        assertEquals(List.of(told(0), told(7)), toldNativeAfter(2));

        store.sellWith(newKeyPair().getPrivate());
        buy("gem");
        // A purchase that failed verification still leaves the query at 7.
        XlPlatformAndroidInAppPurchase.QueryPurchaseRecord("gem");
        assertEquals(List.of(told(0), told(7), told(3), told(7)), toldNativeAfter(4));

        store.sellWith(gameKeys.getPrivate());
        buy("coin");
        // A verified coin purchase gives 2, and a query for coin then reports 6.
        XlPlatformAndroidInAppPurchase.QueryPurchaseRecord("coin");
        assertEquals(List.of(told(0), told(7), told(3), told(7), told(2), told(6)), toldNativeAfter(6));
    }

    @Test
    public void removeConsumesAnOwnedPurchaseOnly() throws Exception
    {
        initialize();
        toldNativeAfter(1);
        store.sellWith(gameKeys.getPrivate());
        buy("gem");
        // Removing an owned, verified gem reports 9. Afterwards a query finds it gone with 7, and
        // a second removal reports 10.
        XlPlatformAndroidInAppPurchase.RemovePurchaseRecord("gem");
        assertEquals(List.of(told(0), told(2), told(9)), toldNativeAfter(3));

        XlPlatformAndroidInAppPurchase.QueryPurchaseRecord("gem");
        // get on the last index checks only the newest call.
        assertEquals(told(7), toldNativeAfter(4).get(3));

        XlPlatformAndroidInAppPurchase.RemovePurchaseRecord("gem");
        assertEquals(told(10), toldNativeAfter(5).get(4));
    }
}
