/*
 * Wraps Google Sign-In for a host Activity. The constructor builds a GoogleApiClient with sign-in
 * options, and the host must forward its lifecycle to onStart and onStop, which connect and
 * disconnect that client. signin launches the sign-in screen under a fixed request code. The host
 * then passes its own onActivityResult call here, and a successful result hands the name, photo
 * URL, id and ID token to the given listener. Destroyed drops the client, after which onStart and
 * onStop throw.
 */
package com.albevio.signin;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleSigninC {
    /**
     * Tags the sign-in launch so that onActivityResult can recognize its reply and ignore results
     * for any other request code.
     */
    private static final int RC_SIGN_IN = 9001;
    Activity mActivity;
    private GoogleApiClient mGoogleApiClient;
    private String info = "GoogleSigninC";
    /**
     * Connection failures are only logged; nothing retries or tells the caller.
     */
    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.i(GoogleSigninC.this.info, "OnConnectionFailedListener connectionResult = " + connectionResult);
        }
    };

    public GoogleSigninC(Activity activity) {
        this.mActivity = activity;
        Init();
    }

    private void Init() {
        // Besides default sign-in and email, requests an ID token and a server auth code, so a
        // successful account carries the ID token passed on to the listener.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();

        // The client is only built here; connecting and disconnecting happen in onStart and
        // onStop.
        this.mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addOnConnectionFailedListener(mOnConnectionFailedListener).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
    }

    public void signin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);//获取启动Google自带登录界面的Intent
        // The outcome arrives in the host Activity's onActivityResult, which must call this
        // class's onActivityResult with the same arguments.
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void logout() {
        Log.i("java", " google logout");
        if (mGoogleApiClient != null) {
            try {
                // The sign-out outcome and any exception are only logged, so the caller never
                // learns of a failure.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Log.i("google logout info:", "status :" + status.getStatusMessage());
                    }
                });
            } catch (Exception ex) {
                Log.i("google logout info:", "exception :" + ex);
            }
        }
    }

    public interface SignInSuccessListener {
        void onGoogleSigninFinish(String name, String photoUrl, String userId, String idToken);
    }

    /**
     * Acts only for RC_SIGN_IN. If the intent yields no result, the call ends silently and the
     * listener is never called.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, SignInSuccessListener listener) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (null != result) {
                Log.i(info, "result = ok getSignInAccount" + result.getSignInAccount());

                handleSignInResult(result, listener);
            }
        }
    }

    /**
     * The listener fires only on success with a non-null account. A failed sign-in only logs its
     * status.
     */
    private void handleSignInResult(GoogleSignInResult result, SignInSuccessListener listener) {
        Log.i("dev", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            Log.i("dev", "成功");
            GoogleSignInAccount acct = result.getSignInAccount();
            if (null != acct) {

                Log.i(info, "用户名是:" + acct.getDisplayName());
                Log.i(info, "用户头像:" + acct.getDisplayName());
                Log.i(info, "用户email是:" + acct.getEmail());
                Log.i(info, "用户头像是:" + acct.getPhotoUrl());
                Log.i(info, "用户Id是:" + acct.getId());

                // accounts without a profile photo have no photo URL
                String photoUrl = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : null;
                SignInSuccessDoing(listener, acct.getDisplayName(), photoUrl, acct.getId(), acct.getIdToken());
            }
        } else {
            Log.i(info, "没有成功" + result.getStatus());
        }
    }

    /**
     * A null listener makes this a no-op.
     */
    public void SignInSuccessDoing(SignInSuccessListener listener, String googleName, String googlePhotoUrl, String googleUserId, String googleIdToken) {
        if (null != listener)
            listener.onGoogleSigninFinish(googleName, googlePhotoUrl, googleUserId, googleIdToken);
    }

    /**
     * Dereferences the client without a null check, so calling this after Destroyed throws a
     * NullPointerException.
     */
    public void onStart() {
        mGoogleApiClient.connect();
    }

    public void onStop() {
        mGoogleApiClient.disconnect();
    }

    /**
     * After this call, logout does nothing, while onStart and onStop throw.
     */
    public void Destroyed() {
        mGoogleApiClient = null;
    }
}
