/*
 * Robolectric tests of PluginMainActivity. Each test builds the activity through its full
 * lifecycle, with a billing service object registered for Google Play's bind. Messages to the game
 * are read from the "Unity" log tag and the activity's own lines from "android debug:", so sent
 * and logged turn logs into assertions. The tests expect storage permission requests with their
 * dialogs, sign-in results forwarded to the game, and purchase and inventory flows that forward
 * nothing unverified. They also expect store or URL opening, device info, volume keys during voice
 * chat, clipboard text, and a relaunch on restart or destroy.
 */
package com.norraro.basketball.local.us;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.albevio.billingin.util.IabHelperTest;
import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the activity, as Robolectric starts it, with the billing stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class PluginMainActivityTest {
    /**
     * The one permission the tests request or grant; startup is expected to ask for it under
     * request code 1.
     */
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private Application app;
    private BillingServiceStandIn billing;

    @Before
    public void bindBillingStandIn() {
        app = RuntimeEnvironment.getApplication();
        billing = new BillingServiceStandIn(app);
        // The same registration as in IabHelperTest, so the activity's billing setup connects to
        // this object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    private PluginMainActivity start() {
        // setup() runs create, start and resume, so each test sees the activity after its startup
        // work.
        return Robolectric.buildActivity(PluginMainActivity.class).setup().get();
    }

    /** What the activity sent to the game, as "gameObject.method: message". */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // Each "Unity" log line counts as one message, in order, so get(0) is the first one sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    private static boolean logged(String start) {
        // A prefix match, since the logged lines carry more text after the fixed start.
        return ShadowLog.getLogsForTag("android debug:").stream().anyMatch(item -> item.msg.startsWith(start));
    }

    @Test
    public void startRequestsStoragePermissionAndSetsUpBilling() {
        PluginMainActivity activity = start();
        // The storage permission is not granted in a fresh app, so startup is expected to request
        // it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        assertEquals(1, request.requestCode);
        assertSame(activity, UnityPlayer.currentActivity);
        int flags = activity.getWindow().getAttributes().flags;
        // Other flags are masked off, so only fullscreen and keep-screen-on are checked.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(activity.google_api_finish);
    }

    @Test
    public void deniedStoragePermissionShowsTipsAndYesAsksAgain() {
        // Granted up front, so startup must not ask. The denials below are then fed in by hand.
        shadowOf(app).grantPermissions(STORAGE);
        PluginMainActivity activity = start();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With a rationale to show, a denial is expected to raise a dialog with permission_tips
        // whose positive button asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.permission_tips, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work run before the new request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // "never ask again": no rationale any more
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // Without a rationale, the denial is expected to raise the dialog with setting_tips
        // instead.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.setting_tips, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void googleSignInSendsTheAccountToTheGame() throws Exception {
        PluginMainActivity activity = start();
        activity.GoogleSignIn();
        // Sign-in is expected to start for a result under request code 9001.
        assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        activity.onActivityResult(9001, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        // Neither a cancel that carries a status nor a cancel with no Intent may send anything to
        // the game.
        assertTrue(sent().isEmpty());

        // An account built from JSON by GoogleSignInAccount.zaa, carrying the fields the activity
        // forwards.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"u1\",\"tokenId\":\"tok\",\"displayName\":\"Ann\","
                + "\"photoUrl\":\"https://photo/ann.png\",\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
        activity.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The fields are joined with "*" in this order: display name, photo URL, id, token id.
        assertEquals("USSDKManager.GetGoogleInfo: Ann*https://photo/ann.png*u1*tok", sent().get(0));
    }

    @Test
    public void googleLogoutSwallowsTheLibrarysRefusal() {
        start().GoogleLogout();
        // GoogleLogout is expected to log under tag "java" instead of throwing.
        assertFalse(ShadowLog.getLogsForTag("java").isEmpty());
    }

    @Test
    public void purchaseFlowStartsUnderItsRequestCodeAndSendsNothingUnverified() {
        PluginMainActivity activity = start();
        activity.AunchPurchaseFlow("com.calnono.game.freestyle.tha.01");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(PluginMainActivity.RC_REQUEST, request.requestCode);
        activity.AunchPurchaseFlow("com.calnono.game.freestyle.tha.02");
        // A second purchase while the first is open must not start another screen, so the last
        // IntentSender request stays the same object.
        assertSame(request, shadowOf(activity).getLastIntentSenderRequest());

        // A cancel ends the open purchase, so the next AunchPurchaseFlow can start.
        activity.onActivityResult(PluginMainActivity.RC_REQUEST, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        activity.AunchPurchaseFlow("com.calnono.game.freestyle.tha.01");
        // Null data ends the purchase as well.
        activity.onActivityResult(PluginMainActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
        activity.AunchPurchaseFlow("com.calnono.game.freestyle.tha.01");
        // An OK result whose signature is expected to fail verification with the app's key.
        activity.onActivityResult(PluginMainActivity.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.calnono.game.freestyle.tha.01\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vYm9keQ=="));
        // No purchase reaches the game unless it has verified.
        assertTrue(sent().isEmpty());
    }

    @Test
    public void checkPurchasesConsumesNothingUnverified() throws Exception {
        PluginMainActivity activity = start();
        activity.CheckPurcherGoogle();
        // With nothing owned, the first check is expected to log success.
        IabHelperTest.idleUntil(() -> logged("Query inventory was successful."));

        // An owned purchase whose signature fails: the query fails, so the purchase is not
        // consumed and stays owned.
        billing.addOwnedPurchase("{\"productId\":\"com.calnono.game.freestyle.tha.01\",\"purchaseToken\":\"t1\"}", "c2lnbmVkIGJ5IG5vYm9keQ==");
        activity.CheckPurcherGoogle();
        IabHelperTest.idleUntil(() -> logged("Failed to query inventory"));
        assertTrue(billing.owns("t1"));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void launchAppDetailOpensTheStoreOrTheUrlOrToastsAFailure() {
        PluginMainActivity activity = start();
        activity.LaunchAppDetail("https://example.invalid/game");
        // Without the Google Play package installed, the URL is expected to go to the game as
        // OpenURL.
        assertEquals("USSDKManager.OpenURL: https://example.invalid/game", sent().get(0));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        activity.LaunchAppDetail("https://example.invalid/game");
        // Once the store package is installed, a VIEW intent to the app's own details page,
        // limited to that package, is expected instead.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.norraro.basketball.local.us", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());

        shadowOf(app).checkActivities(true); // no activity takes market:// now
        activity.LaunchAppDetail("https://example.invalid/game");
        // When no activity can take the intent, a toast with jump_googleplay_fail is expected.
        assertEquals(activity.getString(R.string.jump_googleplay_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceInfoIsSentWithEightFields() {
        PluginMainActivity activity = start();
        assertEquals(Build.MODEL, activity.GetMobileSystemHardware());
        activity.GetInfoForApi();
        String info = sent().get(0);
        assertTrue(info.startsWith("USSDKManager.SetDeviceInfo: " + Build.VERSION.RELEASE + "&"));
        // Limit -1 keeps trailing empty fields, so the count of eight includes them.
        String[] fields = info.split("&", -1);
        assertEquals(8, fields.length);
        assertEquals(Build.MODEL, fields[2]);
        assertEquals("", fields[5]);
        // The values the test expects in this environment for fields 5 and 6.
        assertEquals("1.0", fields[6]);
    }

    @Test
    public void volumeKeysInVoiceChatMoveCallVolumeAndMusicMatches() {
        PluginMainActivity activity = start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        // Outside communication mode, volume up is not handled: onKeyDown returns false and call
        // volume stays at 3.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The ratio of the music stream's maximum to the call stream's maximum. Music is expected
        // to follow call volume times this ratio, truncated, so a call volume of 4 gives (int)(4 *
        // rate).
        float rate = (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals((int) (4 * rate), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals((int) (3 * rate), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void clipboardTextRoundTrips() throws Exception {
        PluginMainActivity activity = start();
        activity.copyTextToClipboard(activity, "room 42");
        // Text copied by the activity is expected to come back unchanged.
        assertEquals("room 42", activity.getTextFromClipboard(activity, null));

        // The static field is cleared so that the next read is expected to come from the system
        // clipboard set below.
        PluginMainActivity.clipboard = null;
        ClipboardManager system = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        system.setPrimaryClip(ClipData.newPlainText("data", "pasted"));
        assertEquals("pasted", activity.getTextFromClipboard(activity, null));
        system.setPrimaryClip(new ClipData("data", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(Uri.parse("content://a/b"))));
        // A clip that holds only a URI, even one labelled text/plain, is expected to read as null.
        assertNull(activity.getTextFromClipboard(activity, null));
    }

    @Test
    public void restartAndDestroyRelaunchTheLaunchActivity() {
        ActivityController<PluginMainActivity> controller = Robolectric.buildActivity(PluginMainActivity.class).setup();
        // Both restartApplication and destroy are expected to start the activity again.
        controller.get().restartApplication();
        assertRelaunched(shadowOf(controller.get()).getNextStartedActivity());
        controller.destroy();
        assertRelaunched(shadowOf(controller.get()).getNextStartedActivity());
    }

    private static void assertRelaunched(Intent intent) {
        assertNotNull(intent);
        assertEquals(PluginMainActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP is expected on the relaunch intent, so that activities above it are removed
        // from the task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
