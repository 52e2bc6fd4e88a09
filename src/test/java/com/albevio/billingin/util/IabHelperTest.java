/*
 * Robolectric tests of IabHelper against a billing service object registered for the bind. Each
 * test gets a fresh RSA key pair: the public half goes to the helper and the private half signs
 * purchase data. buy drives launchPurchaseFlow and handleActivityResult synchronously, while
 * queryInventory and idleUntil wait for the worker's posted results. The tests cover a signed
 * purchase and its consumption, modified data that both a purchase and a query reject, and a
 * result under another request code that the helper refuses.
 */
package com.albevio.billingin.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The helper's rules, with a key pair of the test's own in place of the game's key. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private static final String GEM = "{\"productId\":\"gem.01\",\"purchaseToken\":\"token-1\"}";
    private static final String COIN = "{\"productId\":\"coin.01\",\"purchaseToken\":\"token-2\"}";
    private KeyPair keys;
    private BillingServiceStandIn billing;
    private IabHelper helper;
    private Activity activity;
    private IabResult result;
    private Purchase purchase;
    private Inventory inventory;

    /** Runs the main looper until done holds, while the helper's worker thread answers. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round sleeps so the worker can
        // finish, then idles the main looper so the posted callback runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails the test instead of returning quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Before
    public void setUpHelper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        billing = new BillingServiceStandIn(app);
        // Robolectric hands this object to the helper's bindService, so startSetup connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), billing);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits keeps key generation quick; the helper accepts any X.509-encoded RSA key.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        helper = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.startSetup(setup -> result = setup);
        // Idling delivers onServiceConnected, whose setup result must be success before each test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isSuccess());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private void buy(String data, String signature) throws Exception {
        // Request code 10001 has to match the one passed to handleActivityResult below, or the
        // helper refuses the result.
        helper.launchPurchaseFlow(activity, "gem.01", 10001, (outcome, info) -> {
            result = outcome;
            purchase = info;
        }, "");
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // handleActivityResult is called directly, as an Activity's onActivityResult would call
        // it. The listener runs inside it, so result and purchase are set when it returns.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature)));
    }

    private void queryInventory() throws Exception {
        // Cleared so that idleUntil waits for this query's callback rather than seeing an earlier
        // result.
        result = null;
        helper.queryInventoryAsync((outcome, inv) -> {
            result = outcome;
            inventory = inv;
        });
        idleUntil(() -> result != null);
    }

    @Test
    public void signedPurchasesPassAndAreConsumed() throws Exception {
        buy(GEM, sign(GEM));
        assertTrue(result.isSuccess());
        assertEquals(GEM, purchase.getOriginalJson());

        // These owned purchases are what getPurchases hands to the query.
        billing.addOwnedPurchase(GEM, sign(GEM));
        billing.addOwnedPurchase(COIN, sign(COIN));
        queryInventory();
        assertTrue(result.isSuccess());
        // consumptions queue behind one another, as CheckPurcherGoogle consumes in a loop
        int[] consumed = new int[1];
        for (String sku : new String[]{"gem.01", "coin.01"}) {
            // Both calls are made before either finishes. The second would throw if consumptions
            // were exclusive.
            helper.consumeAsync(inventory.getPurchase(sku), (p, outcome) -> consumed[0] += outcome.isSuccess() ? 1 : 0);
        }
        idleUntil(() -> consumed[0] == 2);
        assertFalse(billing.owns("token-1"));
        assertFalse(billing.owns("token-2"));
    }

    @Test
    public void tamperedPurchaseFailsPurchaseAndQuery() throws Exception {
        // The sku changes but the signature stays that of the original data, so verification must
        // fail.
        String tampered = GEM.replace("gem.01", "gem.15");
        buy(tampered, sign(GEM));
        assertTrue(result.isFailure());
        assertNull(purchase);

        billing.addOwnedPurchase(tampered, sign(GEM));
        queryInventory();
        // A single bad item fails the whole query.
        assertTrue(result.isFailure());
    }

    @Test
    public void anotherRequestCodeIsNotTaken() throws Exception {
        // Leaves a purchase in progress under 10001, so the request code is the only difference.
        helper.launchPurchaseFlow(activity, "gem.01", 10001, (outcome, info) -> result = outcome, "");
        result = null;
        // The Intent has no extras: false comes from the request-code check before any data is
        // read.
        assertFalse(helper.handleActivityResult(9001, Activity.RESULT_OK, new Intent()));
        assertNull(result);
    }
}
