// Stand-in for Facebook's CallbackManager: turns the sign-in activity result into the current
// AccessToken and onSuccess (OK with user id, token and email), onCancel, or onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.HashMap;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginCallbackManager();
        }
    }

    class LoginCallbackManager implements CallbackManager {
        public static final String EXTRA_USER_ID = "user_id";
        public static final String EXTRA_TOKEN = "token";
        public static final String EXTRA_EMAIL = "email";

        private final HashMap<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

        public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
            if (callback == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && data != null
                    && data.getStringExtra(EXTRA_USER_ID) != null && data.getStringExtra(EXTRA_TOKEN) != null) {
                // Sign-in data is read from plain string extras, and this stub sets the current
                // token itself; Facebook's SDK instead parses its own login result from the
                // returned intent.
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                        data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_EMAIL));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onError(new FacebookException("Sign-in returned no user."));
            }
            return true;
        }
    }
}
