/*
 * Binds to Google Play's billing service, then runs purchases, owned-item queries and consumptions
 * against it, and reports a purchase only after its RSA signature checks out with the app's base64
 * public key. startSetup has to connect first, because the other calls use the mService that the
 * connection sets. A purchase leaves through launchPurchaseFlow and comes back through
 * handleActivityResult. Queries and consumptions run on one worker thread and post their results
 * back to the main looper. flagStartAsync and flagEndAsync keep mAsyncOperation and
 * mConsumesInProgress, which make a purchase or query exclusive while letting consumptions stack.
 * disposeWhenFinished unbinds at once, or after the last flagEndAsync when work is still running.
 */
package com.albevio.billingin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Speaks Google Play's in-app billing version 3 ("inapp" items) for the app: setup, purchase,
 * inventory query and consumption. A purchase counts only when its signature verifies with the
 * app's public key.
 *
 * A purchase or an inventory query runs alone: starting any async operation while one of them is
 * in progress, or either of them while a consumption is, throws IabAsyncInProgressException.
 * Consumptions queue behind one another, so a listener may consume several purchases in turn.
 * A purchase is in progress until its result reaches handleActivityResult.
 */
public class IabHelper {
    /**
     * IabResult.isSuccess compares against 0 only, so any other Play code counts as a failure,
     * including 3, which the code below also uses when the service is missing or cannot be bound.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // IabHelper's own error codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";
    /**
     * Tags for the async operations, compared with equals. CONSUME is counted in
     * mConsumesInProgress rather than stored in mAsyncOperation.
     */
    private static final String PURCHASE = "launchPurchaseFlow", QUERY = "queryInventory", CONSUME = "consume";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Query and consume callbacks are posted through this handler, so the flag changes in
     * flagEndAsync and the listeners run on the main thread although the work runs on mWorker.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued consumptions and a query run one after another in the order they
     * were submitted. disposeWhenFinished shuts it down, after which no new task can be submitted.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private boolean mDebugLog;
    /**
     * Set when the connection comes up, and cleared on disconnect or dispose. launchPurchaseFlow
     * treats null as billing not set up.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    // Changed on the main thread only.
    private String mAsyncOperation;
    /**
     * Counts consumptions that are queued or running. Several may be outstanding at once, unlike
     * the single mAsyncOperation.
     */
    private int mConsumesInProgress;
    /**
     * Set when disposeWhenFinished is called during async work. Every flagEndAsync then retries
     * disposal, which goes through only once nothing is in progress.
     */
    private boolean mDisposeAfterAsync;
    /**
     * Request code of the purchase in progress. handleActivityResult ignores results that carry
     * any other code.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by flagStartAsync before any state changes, so the caller can try again once the
     * running operation has ended.
     */
    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey the app's public key from Google Play, X.509 in base64; purchases
     *                        are verified with it
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so that the helper holds no Activity. It is used for
        // binding, unbinding and the package name.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to Google Play's billing service and checks that it supports version 3 "inapp"
     * billing. The listener is told on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // ServiceConnection callbacks arrive on the main thread, so the setup listener is called
        // there.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The setup listener is not called again here. Later purchases see the null
                // service and report code 3.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Defaults to code 3, so a null interface from asInterface reports billing as
                // unavailable without any remote call.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                try {
                    if (mService != null) {
                        // Any nonzero answer is passed through as the result code, so isSuccess is
                        // false when v3 "inapp" billing is unsupported.
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "Error checking for billing v3 support.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }
        };
        // Setting the package makes the intent explicit, so only Google Play's service can answer
        // this action.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no connection will ever come, so the listener is told
        // right here, synchronously on the caller's thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Starts Google Play's purchase screen for the sku under requestCode. Its result must be
     * handed to handleActivityResult, which tells the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The operation is claimed before anything else, so a second purchase throws even before
        // this one reaches Google Play. Every exit that falls through must release it with
        // flagEndAsync below.
        flagStartAsync(PURCHASE);
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not set up.");
        try {
            if (mService != null) {
                logDebug("Constructing buy intent for " + sku);
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                // Bundle.getInt yields 0 when RESPONSE_CODE is absent, and 0 counts as success.
                int response = buyIntentBundle.getInt(RESPONSE_CODE);
                result = new IabResult(response, "Unable to buy item " + sku);
                if (result.isSuccess()) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The screen's result arrives later in the Activity's onActivityResult, which
                    // has to pass it on to handleActivityResult.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    // Returns with PURCHASE still flagged. handleActivityResult ends it.
                    return;
                }
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Reached on a nonzero response, a null service or an exception. The flag is released
        // before the listener runs, so the listener may start another operation.
        flagEndAsync(PURCHASE);
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the result of the purchase screen that launchPurchaseFlow started.
     *
     * @return false when no purchase is in progress under requestCode: the result is not this helper's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checking mAsyncOperation as well means that a result under the same code, arriving after
        // this purchase has ended, is not taken.
        if (requestCode != mRequestCode || !PURCHASE.equals(mAsyncOperation)) return false;
        flagEndAsync(PURCHASE);
        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // This failure stands unless the signature verifies and the JSON parses.
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            try {
                // Verification comes before parsing, so data that doesn't verify never becomes a
                // Purchase. Empty data or an empty signature fails.
                if (verifyPurchase(purchaseData, dataSignature)) {
                    purchase = new Purchase(purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        // The flag was ended above, so this listener may start the next operation, such as
        // consuming the purchase.
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads the owned "inapp" purchases off the main thread; the listener gets those whose
     * signature verifies, on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync(QUERY);
        // Captured on the caller's thread, so the worker uses the service as it stood when the
        // query began, even if disposal clears mService meanwhile.
        final IInAppBillingService service = mService;
        mWorker.execute(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = queryPurchases(service, inv);
                // finishAsync posts the result and inventory to the main thread, where the flag is
                // cleared before the listener runs.
                finishAsync(QUERY, new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        });
    }

    /**
     * Pages through getPurchases with the continuation token, adding each verified purchase to
     * inv. The first failure ends the whole query and leaves inv holding the purchases added
     * before it.
     */
    private IabResult queryPurchases(IInAppBillingService service, Inventory inv) {
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = ownedItems.getInt(RESPONSE_CODE);
                ArrayList<String> items = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> data = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Checked before the lists are used.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                // The three lists are read at the same index, so they must line up. The data list
                // sets the count.
                for (int i = 0; i < data.size(); i++) {
                    // One bad signature fails the whole query, even if the other purchases are
                    // valid.
                    if (!verifyPurchase(data.get(i), signatures.get(i))) {
                        return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + items.get(i));
                    }
                    // Inventory keys purchases by sku, so a later purchase of the same sku
                    // replaces an earlier one.
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }
                // A null or empty token ends the loop. For example, a first page with a token and
                // a second page without one make two calls.
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        // An empty purchase list still counts as success.
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Consumes the purchase by its token off the main thread, so that it can be bought again; the
     * listener is told on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync(CONSUME);
        // Captured now, for the same reason as in queryInventoryAsync.
        final IInAppBillingService service = mService;
        mWorker.execute(new Runnable() {
            public void run() {
                IabResult consumed;
                try {
                    // The purchase is consumed by its token. mSku appears only in the messages.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                    consumed = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.mSku);
                } catch (RemoteException e) {
                    consumed = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.mSku);
                }
                final IabResult result = consumed;
                finishAsync(CONSUME, new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    /**
     * Unbinds from the billing service now, or once the async operations in progress have ended.
     */
    public void disposeWhenFinished() {
        // A queued consumption or a running purchase or query defers disposal.
        if (mAsyncOperation != null || mConsumesInProgress > 0) {
            logDebug("Will dispose after async operation finishes.");
            mDisposeAfterAsync = true;
            return;
        }
        logDebug("Disposing.");
        // Unbinds only when startSetup did bind. Clearing the fields makes a second call skip the
        // unbind.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // Nothing is in progress here, so no task is left queued on the worker.
        mWorker.shutdown();
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // A consumption is refused only while a purchase or query runs, but a purchase or query is
        // refused while anything runs. Example: two consumeAsync calls make the count 2, and a
        // query then throws until both callbacks have run.
        if (mAsyncOperation != null || (!CONSUME.equals(operation) && mConsumesInProgress > 0)) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation ("
                    + (mAsyncOperation != null ? mAsyncOperation : CONSUME) + ") is in progress.");
        }
        if (CONSUME.equals(operation)) mConsumesInProgress++;
        else mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync(String operation) {
        logDebug("Ending async operation: " + operation);
        if (CONSUME.equals(operation)) mConsumesInProgress--;
        else mAsyncOperation = null;
        // Retried after every end. disposeWhenFinished keeps waiting while other consumptions
        // remain.
        if (mDisposeAfterAsync) disposeWhenFinished();
    }

    private void finishAsync(final String operation, final Runnable callback) {
        mMainHandler.post(new Runnable() {
            public void run() {
                // The flag is cleared before the callback, so the callback can start the next
                // operation without an exception.
                flagEndAsync(operation);
                callback.run();
            }
        });
    }

    /** Whether signature is a SHA1withRSA signature of signedData by the app's key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // Null or empty input fails without the key being touched.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded on every call. A malformed key makes decode or generatePublic
            // throw, which is caught below as a failed verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
