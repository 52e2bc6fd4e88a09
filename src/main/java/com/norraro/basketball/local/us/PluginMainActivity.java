/*
 * Bridges a Unity game to Android services. onCreate starts in-app billing through an IabHelper
 * and checks the storage permission. Unity then calls the public methods for purchases, Google
 * sign-in, device info, store links, the clipboard and volume. Results go back to Unity as
 * UnityPlayer.UnitySendMessage calls on the "USSDKManager" object. The billing listeners share
 * mHelper and the google_api_finish flag: a purchase result leads to a consume, and a successful
 * consume sends the purchase data to Unity. onDestroy disposes the helper and relaunches the app.
 */
package com.norraro.basketball.local.us;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.albevio.billingin.util.IabHelper;
import com.albevio.billingin.util.IabResult;
import com.albevio.billingin.util.Inventory;
import com.albevio.billingin.util.Purchase;
import com.albevio.signin.GoogleSigninC;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PluginMainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Passed to launchPurchaseFlow so that handleActivityResult can match the purchase screen's
     * result to the pending purchase.
     */
    static final int RC_REQUEST = 10001; // 内购请求码
    // 内购公钥
    String base64EncodedPublicKey;
    Inventory cacheInventory;
    String[] permissions;
    private String permissionTips = "";
    // IAB帮助类
    IabHelper mHelper;
    // 用于GoogleApi登录的辅助类
    GoogleSigninC google_signin;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs before the window flags and field setup, so the Unity player exists
        // before this activity registers itself.
        Log.d(TAG,"oncreate");
        super.onCreate(savedInstanceState);

        // Fullscreen plus keep-screen-on, so the game covers the status bar and the display does
        // not dim while playing.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d(TAG, "     init code was deleted");

        // Unity-side code finds this activity through UnityPlayer.currentActivity, which is how it
        // calls the public methods here.
        UnityPlayer.currentActivity = this;

        // google_signin is created here, before onStart, onStop, onActivityResult and onDestroy
        // dereference it; those callbacks would throw if it were created later.
        google_signin = new GoogleSigninC(this);
        //初始化Google内购
        SetupGoogleApi();
        // 检测权限
        CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE,permission_tips);
    }
    /*
         初始化Google内购
     */
    public void SetupGoogleApi(){
        // The key is handed to IabHelper, which is built with it on the next line.
        base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnFAzjmTBNKiKWi+wdRqgma3NXTMCRsLd8uEn7USSzEJUIRDjZ9DoHASMXPIPPMvEamXUtOPvJPTAXbAL5ifnmJFxRNf8mIGd2jXDk6AqyE1Lh0V0GhO+SDjcatT5G09jFyOWzjTcDqPxkk6BB9hE/64mMw5zBRyMRAyvNk1iz5iI6vv3VCjyGoXFU6BCoGFduWoLdLKkDDYxuho4jz7vDkX1b76/erDTYmLgRf2z3HcssYM+zixMew0SIoUoaSCj+OG7W2HeWt7QDjIQ3YMF+mnLdJv+NoI4XgzUlpaXvqF834Xkkf58dsqmPub/gh5R1/0H1I1THmw+WhYfse4LgQIDAQAB";
        this.mHelper = new IabHelper(this, base64EncodedPublicKey);
        this.mHelper.enableDebugLogging(true);
        Log.d(TAG, "Starting setup.");
        // Setup runs asynchronously; google_api_finish stays false until this callback reports
        // success, so CheckPurcherGoogle does nothing before then or after a failed setup.
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                google_api_finish = result.isSuccess();
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;

                }
                if (mHelper == null)return;
            }
        });
    }

    /*
     * 检测是否有购买但没有消费的商品
     */
    public void CheckPurcherGoogle(){
        Log.d(TAG, "Setup successful. Querying inventory.");
        try {
            // When setup has not succeeded, no query is made and nothing reports back to the
            // caller.
            if(google_api_finish){
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The helper allows one async operation at a time; if a purchase or consume is still
            // running, this query is dropped and must be retried later.
            Log.w(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * 获取机型
     * @return
     */
    public String GetMobileSystemHardware(){
        return Build.MODEL;
    }

    /**
     * One request code is shared by CheckPermission, ShowPermissionTips and
     * onRequestPermissionsResult, which uses it to recognise its own permission results.
     */
    private final int PERMISSION_REQUEST_CODE = 1;
    /**
     * 跳转到Google Play应用商店
     */
    public void LaunchAppDetail(String urlOpenGot) {// 用于打开APP在Google Play上的详情页
        // Opens the store page only when the store app is installed; otherwise Unity receives
        // urlOpenGot through OpenURL and opens it itself, so urlOpenGot is used only in that
        // branch.
        if ( HasThisApp("com.android.vending") ) {
            try {
                String pkgName = getPackageName();
                // An empty package name makes the call a silent no-op.
                if (!TextUtils.isEmpty(pkgName)) {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.android.vending");
                    // FLAG_ACTIVITY_NEW_TASK starts the store in its own task instead of stacking
                    // it on the game.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure to start the store, such as a missing activity, ends in a short
                // toast instead of a crash.
                Toast.makeText(this, R.string.jump_googleplay_fail, Toast.LENGTH_SHORT).show();
            }
        } else {
            UnityPlayer.UnitySendMessage("USSDKManager", "OpenURL", urlOpenGot);
        }
    }
    /**
     * 判断手机中是否有谷歌市场
     * @param packageName 包名
     * @return 有则为true，反之为false。
     */
    private boolean HasThisApp(String packageName) {
        // Linear scan of every installed package, comparing names exactly; a null list gives
        // false.
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if(pinfo != null){
            for(int i=0; i< pinfo.size(); i++){
                String pn = pinfo.get(i).packageName;
                if(packageName.equals(pn)) {
                    return true;
                }
            }
        }
        return false;
    }
    final String TAG = "android debug:";
    // 应用内购商品ID前缀
    String SKU = "com.calnono.game.freestyle.tha";
    String permission_tips = "遊戲資源讀取需要開啟讀取存儲權限，否則遊戲不能正常運行。";
    String setting_tips = "請前往設置界面權限管理手動開啟權限，否則遊戲不能正常運行。";
    /**
     * Set in onRequestPermissionsResult once the user has chosen not to be asked again, and read
     * by the dialog's "no" button.
     */
    boolean never_tips = false;
    /**
     * 发起内购购买流程
     */
    public void AunchPurchaseFlow(String sku){
        Log.d(TAG, "Launching purchase flow for goods.");
        Log.d(TAG,"sku -->"+sku);
        // The payload is empty, and verifyDeveloperPayload never compares it.
        String payload = "";
        try {
            // The result arrives later through onActivityResult, then handleActivityResult, then
            // mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
        	// DeBug prints only when IsDebug is true, so with the shown value this collision is
        	// not logged.
        	DeBug("Error launching purchase flow, " +
                    "Another async operation in progress.","");
        }
    }
    // 内购初始化是否成功
    boolean google_api_finish = false;
    /**
     * 查询库存监听回调，消费已购买但未消费的商品
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after CheckPurcherGoogle's query. It looks up a fixed set of product IDs and starts
        // a consume for each owned one, so each consume result reaches Unity through
        // mConsumeFinishedListener.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // 安全检查，有可能用户在查询完成之前就退出应用了
            if (mHelper == null) return;

            // 查询失败时处理错误
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            String sku_id = "01";
            int i=0;
            // Builds suffixes .01 to .15: i=0 gives ".01", i=8 gives ".09", and from i=9 the zero
            // is dropped, so i=9 gives ".10" and i=14 gives ".15".
            for(i=0;i<15;i++)
            {
                if ( i<9 ){
                    sku_id = ".0"+ (i+1) ;
                }else{
                    sku_id = "."+ (i+1) ;
                }

                Log.d(TAG,SKU+sku_id);
                Purchase purchase = inventory.getPurchase(SKU+sku_id);// 通过空间获取库存信息
                Log.d(TAG,"purchase " + purchase);
                // 判断支付是否正确
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    Log.d(TAG, "We have goods. Consuming it.");
                    try {
                        // Consumes are started back to back; if the helper reports one still in
                        // progress, this purchase stays owned and is picked up by a later query.
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);//当购买完成后，消费方法，用于消费商品
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e("IabAsyncInProgressException","Error consuming. Another async operation in progress.");
                    }
                }
            }

            // The second loop covers .event01 to .event10 the same way: i=9 gives ".event10".
            for ( i=0;i<10;i++){
                String sku_event_id = "01";
                if ( i<9 ){
                    sku_event_id = ".event0"+ (i+1) ;
                }else{
                    sku_event_id = ".event"+ (i+1) ;
                }

                Log.d(TAG,SKU+sku_event_id);
                Purchase purchase = inventory.getPurchase(SKU+sku_event_id);// 通过空间获取库存信息
                Log.d(TAG,"purchase " + purchase);
                // 判断支付是否正确
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    Log.d(TAG, "We have goods. Consuming it.");
                    try {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);//当购买完成后，消费方法，用于消费商品
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e("IabAsyncInProgressException","Error consuming. Another async operation in progress.");
                    }
                }
            }
        }
    };

    /**
     * 支付确认（即消费）完成监听回调
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Called after each consume. Only a successful consume forwards the purchase to Unity;
        // failures are only logged.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // mHelper is nulled in onDestroy, so late callbacks after teardown return here.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");

                String purchaseData = purchase.getOriginalJson();

                String dataSignature = purchase.getSignature();
                // 把购买数据和签名发给Unity
                UnityPlayer.UnitySendMessage("USSDKManager", "PurchaseFinished", purchaseData+";"+dataSignature);

                Log.d(TAG, "End consumption flow.");
            }
            else {
                Log.d("result","Error while consuming: " + result);
            }
        }
    };

    /**
     * 支付交易完成监听回调，查看是否支付成功，支付成功的现在还是未确认状态，需要进行确认
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A successful purchase is sent to Unity at once and then consumed. A consume that also
        // succeeds sends a second, identical PurchaseFinished message through
        // mConsumeFinishedListener.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            /*
          安全检查，有可能用户在支付之前就退出应用了，后台就无需进行其他操作了。
         */

            if (mHelper == null) return;

            // A failed or cancelled purchase returns here, so no message reaches Unity and nothing
            // is consumed.
            if (result.isFailure()) {//判断是否支付失败并做相应处理
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            Log.i("UnitySendMessage","PurchaseFinished");
            String purchaseData = purchase.getOriginalJson();//获取购买数据
            String dataSignature = purchase.getSignature();
            UnityPlayer.UnitySendMessage("USSDKManager", "PurchaseFinished", purchaseData+";"+dataSignature);
            try {
                // Consuming lets the same product be bought again. If another async operation
                // blocks it, the purchase stays owned until CheckPurcherGoogle runs again.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);//当购买完成后，消费方法，用于消费商品
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e("IabAsyncInProgressException","Error consuming. Another async operation in progress.");
            }
        }
    };
    boolean verifyDeveloperPayload(Purchase purchase) {
        // The payload value is read and discarded, so the result never depends on it.
        purchase.getDeveloperPayload();
        return true; // 不做二次验证，始终返回true
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        //Google 登录防紊乱
        google_signin.onActivityResult(requestCode, resultCode, data,mSignInSuccessListener);

        // Android支持应用内购
        if (mHelper == null) return;
        // handleActivityResult returns false for results that are not the pending purchase; those
        // go to the superclass. True means the helper has already called
        // mPurchaseFinishedListener.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // 不是应用内购买请求，交给父类处理
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if (data != null) {// 处理应用内购的购买的返回值
            // These extras are read only for logging. A missing RESPONSE_CODE reads as 0, and
            // missing strings log as null.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d(TAG, "responseCode - " + responseCode);
            Log.d(TAG, "purchaseData -" + purchaseData);
            Log.d(TAG, "dataSignature - " + dataSignature);
            Log.d(TAG, "onActivityResult handled by IABUtil.");

            if (resultCode == RESULT_OK) {
                // mHelper.LaunchPurchaseFlow 返回的结果
                Log.d(TAG, "onActivityResult -- resultCode:" + resultCode);
            }
        }
    }

    /**
     * 获取到设备相关信息后发送给Unity
     */
    public void GetInfoForApi(){
        // Collects eight device and app fields, joins them with '&' and sends them to Unity's
        // SetDeviceInfo in this order: OS release, locale, model, build ID, Android ID,
        // advertising ID, app version, and app version again.
        Log.i(TAG,".");
        String os_version = Build.VERSION.RELEASE;
        String locale = Locale.getDefault().toString();
        String device = Build.MODEL;
        String build = Build.ID;
        String android_id = GetAndroidId();
        String ad_id = "";
        // getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread. Any of
        // the caught failures leaves ad_id empty, giving two adjacent '&' in the message.
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            ad_id = adInfo.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        // try to get package name
        String pkName = this.getPackageName();
        String app_version = "";
        try {
            // If the version lookup fails, app_version stays empty; a null versionName would
            // appear as "null" in the joined string.
            app_version = this.getPackageManager().getPackageInfo(pkName,0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // sdk_version is simply a copy of app_version, so the last two fields are always equal.
        String sdk_version = app_version;
        String andchar = "&";

        Log.i(TAG,"java device info:"+os_version + andchar + locale + andchar + device + andchar + build + andchar + android_id + andchar + ad_id+ andchar + app_version + andchar + sdk_version);
        UnityPlayer.UnitySendMessage("USSDKManager", "SetDeviceInfo",os_version + andchar + locale + andchar + device + andchar + build + andchar + android_id + andchar + ad_id + andchar + app_version + andchar + sdk_version);
    }

    private String GetAndroidId(){
        // Reads the device's ANDROID_ID from secure settings through the content resolver.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * audioMgr is created lazily by checkAndInitVolumeControl. rate is the ratio of the music
     * stream's maximum to the voice-call stream's maximum, and stays 1.0 until then.
     */
    private AudioManager audioMgr;
    float rate = 1.0f;
    public void addVolume(){

        checkAndInitVolumeControl();
        //调节通话音量
        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI);
        int callVolume = audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // The int cast truncates: a scaled value of 4.3 becomes 4.
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(callVolume*rate),AudioManager.FLAG_PLAY_SOUND);
    }

    public void cutVolume(){

        checkAndInitVolumeControl();
        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
        // Same mirroring as addVolume, after one step down on the call stream.
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL)*rate),
                AudioManager.FLAG_PLAY_SOUND);
    }

    private void checkAndInitVolumeControl()
    {
        if(audioMgr == null)
        {
            audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Adding 0f forces float division; without it, maximums of 15 and 7 would give 2
            // instead of about 2.14.
            rate = (audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC)+ 0f) / audioMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            Log.d(TAG,"rate:"+rate);
        }
    }

    /**
     * Relies on the package having a launch intent; a null intent would throw at addFlags.
     */
    public void restartApplication()
    {
        // 重新启动应用
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        // CLEAR_TOP clears activities above the launch activity if it is still in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     *  监听 系统的声音键被程序拦截，修改声音不用系统默认初始声音
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {

        // Volume keys are intercepted only while audio is in communication mode. They drive
        // addVolume and cutVolume and return true, so the system does not also adjust its own
        // stream; other keys and other modes go to the superclass.
        boolean isUsed = true;
        checkAndInitVolumeControl();
        if(audioMgr != null && audioMgr.getMode() == AudioManager.MODE_IN_COMMUNICATION){
            switch (keycode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    cutVolume();
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    addVolume();
                    break;
                default:
                    isUsed = super.onKeyDown(keycode, event);
                    break;
            }
            return isUsed;
        }

        return super.onKeyDown(keycode, event);
    }

    //Google Sign In API 回调
    GoogleSigninC.SignInSuccessListener mSignInSuccessListener = new GoogleSigninC.SignInSuccessListener()
    {
        // Sends the account fields to Unity's GetGoogleInfo joined with '*':
        // name*photoUrl*userId*idToken.
        public void onGoogleSigninFinish(String name,String photoUrl,String userId ,String idToken)
        {
            Log.i(TAG,name);
            Log.i(TAG,photoUrl);
            Log.i(TAG,userId);
            Log.i(TAG,idToken);
            String splitStr = "*";
            String info = name + splitStr + photoUrl + splitStr + userId + splitStr + idToken;
            Log.i(TAG,"sendmsg to unity GetGoogleInfo："+info);
            UnityPlayer.UnitySendMessage("USSDKManager", "GetGoogleInfo",info);
        }
    };

    /**
     * Not changed anywhere in this class, so DeBug prints nothing unless it is set to true.
     */
    private static boolean IsDebug = false;
    public static void DeBug(String info,String msg){
        if( IsDebug )
            System.out.println("Android层打印-acme调试日志 ["+info+"] = ["+msg+"]");
    }
    /**
     * 程序切出后台
     */
    @Override
    protected void onPause() {
        super.onPause();
        DeBug("info", "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DeBug("info", "onRestart");
    }
    /**
     * 程序切回前台
     */
    @Override
    protected void onResume() {
        super.onResume();
        DeBug("info", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // google_signin is notified after super.onStart; it was created in onCreate, which always
        // runs first.
        google_signin.onStart();
        DeBug("info", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        google_signin.onStop();
        DeBug("info", "onStop");
    }

    @Override
    protected void onDestroy() {
        // After teardown, mHelper is nulled so pending billing listeners exit early.
        // restartApplication is then called unconditionally, so each destruction of this activity
        // launches the app again.
        super.onDestroy();
        DeBug("info", "onDestroy");
        google_signin.Destroyed();
        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }

        restartApplication();
    }

    /**
     * Only logs; no sign-in happens.
     */
    public void FacebookSignIn() {
        Log.i(TAG,"call fb signin");
    }
    public void FacebookLogout() {
        Log.i(TAG,"call fb logout");
    }

    // Google Sign In
    public void GoogleSignIn() {
        Log.i(TAG,"call google signin");
        google_signin.signin();
    }
    public void GoogleLogout() {
        Log.i(TAG,"call google logout");
        google_signin.logout();
    }

    //Google Sign API 结束
    /**
     * 复制文字到剪贴版上
     * @param activity
     * @param text
     * @throws Exception
     */
    public static ClipboardManager clipboard = null;
    /**
     * Places plain text under the label "data" and keeps the manager in the static clipboard
     * field, which getTextFromClipboard also overwrites.
     */
    public void copyTextToClipboard(Context activity, String text) throws Exception {
        clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData textCd = ClipData.newPlainText("data", text);
        clipboard.setPrimaryClip(textCd);
    }
    /**
     * 获取剪贴板内容
     * @param activity
     * @param text
     * @return
     */
    public String getTextFromClipboard(Context activity, String text) {
        // Returns null when there is no clip, when the clip is not plain text, or when its first
        // item has no text; only item 0 is read.
        String result = null;
        // 得到剪贴板管理器
        clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip()
                && (clipboard.getPrimaryClipDescription()
                .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {

            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if (item.getText() != null) result = item.getText().toString();
        }
        return result;
    }

    /**
     *  申请权限
     * @param strpermission
     */
    public void CheckPermission(String strpermission,String tips){
        // Does nothing when the permission is granted. After an earlier denial it shows the
        // explanation dialog with permission_tips; otherwise it requests directly.
        Log.d(TAG,strpermission);
        Log.d(TAG, tips);
        int checkResult = ContextCompat.checkSelfPermission(PluginMainActivity.this,strpermission);
        Log.d(TAG, checkResult +"");

        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "当前没有这个权限，需要去申请");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, strpermission)) {
                Log.d(TAG, "玩家之前拒绝过，需要提示为什么需要这个权限");
                ShowPermissionTips(strpermission,permission_tips);
            }
            else{
                Log.d(TAG, "用户还没有拒绝过，申请吧。或者用户点击了永远不提示，那么申请的请求不会生效");
                // After "never ask again" this request is denied at once, without a prompt, and
                // onRequestPermissionsResult shows the settings message.
                ActivityCompat.requestPermissions(PluginMainActivity.this, new String[]{strpermission}, PERMISSION_REQUEST_CODE);
            }
        }
    }
    /**
     * 申请权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
        Log.i(TAG,"权限回调");
        Log.i(TAG," permission:");
        Log.i(TAG,""+requestCode);
        // An empty grantResults array, as when the request is interrupted, skips all handling and
        // just returns.
        if (grantResults.length > 0) {
            Log.i(TAG,""+grantResults[0]);
        }
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if(grantResults.length > 0){
                Log.i(TAG,""+grantResults.length);
                Log.i(TAG,""+permission.length);
                Log.i(TAG,"-1");
                boolean pass = true;
                // pass becomes false at the first denied entry, so a single denial counts as a
                // refusal.
                for(int i=0;i < grantResults.length ;i++){
                    Log.i(TAG,""+grantResults[i]);
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        Log.i(TAG,"set pass false");
                        pass = false;
                        break;
                    }
                }
                Log.i(TAG,""+pass);
                if(!pass){//用户拒绝这个权限请求
                    Log.i(TAG,"permissionTips -- " + permission_tips);
                    Log.i(TAG,permission[0]);
                    // Only a refused storage permission leads to a dialog. A false rationale after
                    // a denial means the user chose not to be asked again, so setting_tips is
                    // shown.
                    if(permission[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        if(!shouldShowRequestPermissionRationale(permission[0])){
                            //如果是勾选了不再提示，且拒绝权限！
                            never_tips = true;
                            // 判断非第一次安装 | 第一次安装并且点了never ask again
                            ShowPermissionTips(permission[0],setting_tips);
                        }else{
                            // 第一次安装并且手动点击了取消按钮
                            ShowPermissionTips(permission[0],permission_tips);
                        }
                    }
                }else{//用户同意使用这个权限
                    Log.i(TAG,"restart game -- < 11");
                }
            }
            return;
        }else {
            super.onRequestPermissionsResult(requestCode, permission, grantResults);
        }
    }
    /**
     *  弹窗提示用户，以及用户点击了是否
     * @param perm Manifest.Permission.READ_EXTERNAL_STORAGE
     * @param action 弹窗内容，即权限使用的理由
     */
    private void ShowPermissionTips(final String perm,String action){
        // Non-cancelable dialog. "yes" requests again with the same code, which leads back to
        // onRequestPermissionsResult, so the dialog repeats until the permission is granted or the
        // user taps "no". "no" ends the process in both branches.
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(action)
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG,"同意申请权限");
                        ActivityCompat.requestPermissions(PluginMainActivity.this, new String[]{perm}, PERMISSION_REQUEST_CODE);
                    }
                })
                .setNegativeButton("no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG,"点击了cancel");
                        if(never_tips){
                            Log.i(TAG,"users canceled this permission");
                            // 用户拒绝但不开启这个权限，会导致程序不能正常运行，这里选择退出程序
                            System.exit(0);
                        }else{
                            Log.i(TAG,"users canceled this permission");
                            System.exit(0);
                        }
                    }
                }).create();
        dialog.show();
    }

}
