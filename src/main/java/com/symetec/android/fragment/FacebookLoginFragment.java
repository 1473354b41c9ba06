/*
 * Shows a Facebook login button that asks for the email permission and reports the logged-in user
 * to a FacebookAuthCallback. The button sends its result through onActivityResult into the
 * CallbackManager created in onCreateView, so results can only be handled once the view exists. On
 * success the access token is kept in a field and saved under the same prefs key that
 * AccountHelper clears on logout. A profile request then runs, and MyGraphCallback passes the user
 * id, the email and that token to the callback. callFacebookLogout ends the SDK session and blanks
 * the saved token.
 */
package com.symetec.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.symetec.android.R;
import com.symetec.android.utility.SharedPrefUtils;

import org.json.JSONObject;

public class FacebookLoginFragment extends Fragment {

    private static final String TAG = FacebookLoginFragment.class.getSimpleName();
    private FacebookAuthCallback mFacebookAuthCallback;
    private String facebookSessionToken = null;
    CallbackManager callbackManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A callback set through setCallback before attach is kept; otherwise the host is used
        // only when it implements the interface.
        if (mFacebookAuthCallback == null && context instanceof FacebookAuthCallback) {
            mFacebookAuthCallback = (FacebookAuthCallback) context;
        }
    }

    public void setCallback(FacebookAuthCallback callback) {
        this.mFacebookAuthCallback = callback;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the login activity's result to the SDK, which then calls the FacebookCallback
        // registered in onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_login, container, false);
        LoginButton authButton = view.findViewById(R.id.authButton);
        authButton.setReadPermissions("email");
        // Binding the button to this fragment makes the login result come back through this
        // fragment's onActivityResult rather than the activity's.
        authButton.setFragment(this);
        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The user id is taken from the token now, so the callback can report it even if
                // the profile response comes back empty.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new MyGraphCallback(loginResult.getAccessToken().getUserId()));
                // Stored before the request runs, because updateFacebookAuthStatus later reads
                // this field when the profile request completes.
                facebookSessionToken = loginResult.getAccessToken().getToken();
                SharedPrefUtils.save("LOGIN_facebook_access_token", facebookSessionToken, getContext());

                Bundle parameters = new Bundle();
                // Several fields are requested, but MyGraphCallback reads only the email.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("oncancel", "yo");
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        });
        return view;
    }

    /**
     * Does nothing when no callback is set, and passes along the token from the most recent
     * successful login.
     */
    private void updateFacebookAuthStatus(boolean isLoggedin, String userId, String userEmail) {
        if (mFacebookAuthCallback != null)
            mFacebookAuthCallback.onFacebookStatusChanged(isLoggedin, userId, userEmail, facebookSessionToken);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Static so it can be called without a fragment; the saved token is blanked even when the SDK
     * had no current session.
     */
    public static void callFacebookLogout(Context context) {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        SharedPrefUtils.save("LOGIN_facebook_access_token", null, context);
    }

    public interface FacebookAuthCallback {
        void onFacebookStatusChanged(boolean connected, String facebookId, String email, String token);
    }

    /**
     * Declared as an inner class so it can reach the enclosing fragment's
     * updateFacebookAuthStatus.
     */
    class MyGraphCallback implements GraphRequest.GraphJSONObjectCallback {
        String mUid;

        public MyGraphCallback(String uid) {
            this.mUid = uid;
        }

        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
            // The email is empty when the user declined it or the profile request failed.
            String email = object == null ? "" : object.optString("email");
            // Always reports the user as connected, whatever the profile request returned.
            updateFacebookAuthStatus(true, mUid, email);
        }
    }


}
