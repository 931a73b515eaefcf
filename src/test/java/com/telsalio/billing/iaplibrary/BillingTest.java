/*
 * Drives the billing path end to end under Robolectric, against the billing service that Host
 * installs, and checks what the game receives. Each test makes a new 1024-bit RSA pair. The base64
 * public key is the key the app verifies with, and setPaid gives the service a private key to sign
 * with. Signing with the matching key yields verified purchases, and another key yields
 * verification failures. The last test calls IabHelper directly to walk its result codes.
 */
package com.telsalio.billing.iaplibrary;

import static com.telsalio.Host.advance;
import static com.telsalio.Host.call;
import static com.telsalio.Host.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.telsalio.Host;
import com.telsalio.billing.iaplibrary.util.IabHelper;
import com.telsalio.billing.iaplibrary.util.IabResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Messages in the form Host.received gives them: object, then method, then argument.
     */
    static final String SUCCESS = "PurchaseBinder.onSuccess(success)";
    static final String FAILED = "PurchaseBinder.onFailed(fail)";

    StandInBillingService play;
    KeyPair keys;
    String publicKey;
    InAppTest game;

    @Before
    public void setUp() throws Exception {
        play = Host.installPlayStore();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // NO_WRAP keeps the encoded key on one line, as a single string argument.
        publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        game = Robolectric.buildActivity(InAppTest.class).setup().get();
    }

    // The game's script calls initBill; Android starts the TestActivity it asks for.
    TestActivity shop(String sku, String key, boolean consumable) throws Exception {
        call(game, "initBill", game, sku, key, consumable);
        Intent started = shadowOf(game).getNextStartedActivity();
        TestActivity shop = Robolectric.buildActivity(TestActivity.class, started).setup().get();
        // Three seconds let the activity's billing setup and follow-up calls run before the test
        // looks.
        advance(3);
        return shop;
    }

    // The purchase screen answers with what the buy intent carries.
    void pay(Activity screenOwner) throws InterruptedException {
        // The intent the screen was started with is handed back as its result, so the buy intent's
        // extras act as the purchase screen's answer.
        Intent screen = shadowOf(screenOwner).getNextStartedActivity();
        shadowOf(screenOwner).callOnActivityResult(TestActivity.RC_REQUEST, Activity.RESULT_OK, screen);
        advance(3);
    }

    List<String> owned() {
        // Reads the service directly, outside the helper, so the test sees ownership without
        // verification or the busy flag.
        return play.getPurchases(3, "com.elrolia.vinayakapps", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    @Test
    public void gameStartsAndInitBillHandsTheItemToTestActivity() throws Exception {
        assertFalse(game.isFinishing());
        call(game, "initBill", game, "gem", "KEY", true);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("gem", started.getStringExtra("item_sku"));
        assertEquals("KEY", started.getStringExtra("base64Key"));
        assertTrue(started.getBooleanExtra("isConsumable", false));
    }

    @Test
    public void unpaidBuyEndsInOnFailed() throws Exception {
        // Without setPaid no purchase is made. The extra advance shows that no later message
        // follows the failure.
        shop("gem", publicKey, false);
        advance(3);
        assertEquals(List.of(FAILED), received());
    }

    @Test
    public void paidBuyEndsInOnSuccess() throws Exception {
        play.setPaid(keys.getPrivate());
        TestActivity shop = shop("gem", publicKey, false);
        pay(shop);
        assertEquals(List.of(SUCCESS), received());
        // The bought item stays owned because it was not marked consumable.
        assertEquals(1, owned().size());
    }

    @Test
    public void ownedItemIsRestoredWithoutPurchaseScreen() throws Exception {
        play.setPaid(keys.getPrivate());
        // Asking for a buy intent directly makes "gem" owned before the game starts.
        play.getBuyIntent(3, "com.elrolia.vinayakapps", "gem", "inapp", "");
        TestActivity shop = shop("gem", publicKey, false);
        // No purchase screen was launched: the owned item alone leads to success.
        assertEquals(null, shadowOf(shop).getLastIntentSenderRequest());
        assertEquals(List.of(SUCCESS), received());
    }

    @Test
    public void paidConsumableIsConsumedAndEndsInOnSuccess() throws Exception {
        play.setPaid(keys.getPrivate());
        TestActivity shop = shop("coins", publicKey, true);
        pay(shop);
        // Consuming empties the owned list, and no failure is reported alongside the success.
        assertTrue(owned().isEmpty());
        assertTrue(received().contains(SUCCESS));
        assertFalse(received().contains(FAILED));
    }

    @Test
    public void testMethodSendsSuccessAfterFourSeconds() throws Exception {
        new TestActivity().testMethod();
        // 3.9 seconds is just short of the delay, and 4.1 in total is just past it.
        advance(3.9);
        assertTrue(received().isEmpty());
        advance(0.2);
        assertEquals(List.of("ScriptManager.success(success)"), received());
    }

    @Test
    public void iapCallScreenHandsThePurchaseResultToTheHelper() throws Exception {
        play.setPaid(keys.getPrivate());
        IAPCall screen = Robolectric.buildActivity(IAPCall.class).setup().get();
        // IAPCall started on its own begins a purchase flow with its RC_REQUEST code once setup
        // has had time to run.
        advance(2);
        assertEquals(IAPCall.RC_REQUEST, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        pay(screen);
        // IAPCall has no key, so nothing it is handed verifies.
        assertTrue(ShadowLog.getLogsForTag("marbles").get(0).msg.contains("Signature Verification Failed"));
    }

    @Test
    public void iapCallWithTheGameCallbackConsumesOwnedItemThenOpensPurchase() throws Exception {
        play.setPaid(keys.getPrivate());
        play.getBuyIntent(3, "com.elrolia.vinayakapps", "coins", "inapp", "");
        List<String> before = new ArrayList<>(owned());
        // The empty PurchaseCallback takes the place of the game's proxy, and IAPCall is given the
        // game activity to launch from.
        call(new IAPCall(), "initBill", new PurchaseCallback() { }, game, "coins", publicKey, true);
        advance(2);
        // The earlier owned entry is gone, so the owned coins were consumed before the new
        // purchase screen opened on the game.
        assertFalse(owned().contains(before.get(0)));
        assertEquals(IAPCall.RC_REQUEST, shadowOf(game).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void purchaseResultCountsOnlyWhenOkAndSignedWithTheAppKey() throws Exception {
        play.setPaid(keys.getPrivate());
        IabHelper helper = new IabHelper(game, publicKey);
        List<IabResult> results = new ArrayList<>();
        // Setup is asynchronous; 0.1 seconds of looper time delivers the connection and the first
        // result.
        helper.startSetup(results::add);
        advance(0.1);
        assertTrue(results.get(0).isSuccess());
        IabHelper.OnIabPurchaseFinishedListener listener = (result, purchase) -> results.add(result);

        helper.launchPurchaseFlow(game, "a", 7, listener);
        // A different request code is refused, and the outstanding purchase stays pending for the
        // next call.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, new Intent()));
        // A cancel needs no data and is reported as -1005, "User Cancelled".
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_CANCELED, null));
        assertTrue(results.get(1).getMessage().contains("User Cancelled"));

        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        play.setPaid(other.getPrivate());
        helper.launchPurchaseFlow(game, "b", 7, listener);
        // Each launch starts a screen on the game. The first, cancelled one is skipped so that the
        // second's intent is returned.
        shadowOf(game).getNextStartedActivity(); // the cancelled screen
        helper.handleActivityResult(7, Activity.RESULT_OK, shadowOf(game).getNextStartedActivity());
        assertTrue(results.get(2).getMessage().contains("Signature Verification Failed"));

        // "b" became owned through the previous buy intent, so the service refuses a new one and
        // the listener is called at once.
        helper.launchPurchaseFlow(game, "b", 7, listener);
        assertTrue(results.get(3).getMessage().contains("Item Already Owned"));

        // The first async call leaves the busy flag set, because no looper time passes before the
        // second call, which therefore throws.
        helper.queryInventoryAsync((result, inventory) -> { });
        assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync((result, inventory) -> { }));
    }
}
