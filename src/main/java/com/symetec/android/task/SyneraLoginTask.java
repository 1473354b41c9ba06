/*
 * Logs a user in on a background thread and hands the outcome to a callback on the UI thread. The
 * caller passes one Bundle holding "username" and "password". doInBackground signs in through
 * Drupal and checks the signed-in user's name. On success it stores the username and account type
 * in shared preferences and returns a Bundle whose "code" holds one of the status constants.
 * onPostExecute then forwards that Bundle to the SyneraLoginCallback, if one was given.
 */
package com.symetec.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.symetec.android.drupal.Drupal;
import com.symetec.android.helper.AccountHelper;
import com.symetec.android.utility.HttpUtils;
import com.symetec.android.utility.NetworkUtils;
import com.symetec.android.utility.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SyneraLoginTask extends AsyncTask<Bundle, Void, Bundle> {

    /**
     * Status values placed under the "code" key of the result Bundle; they borrow HTTP-style
     * numbers.
     */
    public static final int OK = 200;
    public static final int NETWORK_PROBLEM = 409;
    public static final int INCORRECT_USER_PASS = 411;
    public static final int UNEXPECTED_ERROR = 500;
    private static final String URL = "https://traffic.trafficapp.example//action/login?username=%s&spass=%s&getuser=1";
    protected SyneraLoginCallback mCallback;
    public int timeout = 15;
    private HttpUtils http;
    private Context mContext;

    public SyneraLoginTask(Context context, SyneraLoginCallback callback) {
        this.mCallback = callback;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Bundle response) {
        if (mCallback != null)
            mCallback.onPostSyneraLogin(response);
        super.onPostExecute(response);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        int responseCode;
        Bundle result = new Bundle();
        // With no network the result is an empty Bundle with no "code" key, so callbacks must cope
        // with a missing code.
        if (NetworkUtils.getNetworkStatus(mContext) == -1) {
            return result;
        }

        Bundle bundle = params[0];
        Drupal drupal = new Drupal(mContext);
        boolean status = drupal.login(bundle.getString("username"), bundle.getString("password"));
        String userInfo = "";
        if (status) {
            userInfo = drupal.isLogin();
            try {
                JSONObject json = new JSONObject(userInfo);
                // A response without a "name" field throws and is reported as INCORRECT_USER_PASS.
                // A name that differs, ignoring case, leaves the Bundle with no "code" at all.
                if (json.getString("name").equalsIgnoreCase(bundle.getString("username"))) {
                    responseCode = OK;
                    result.putInt("code", responseCode);
                    result.putString("name", bundle.getString("username"));

                    SharedPrefUtils.save("user_username", bundle.getString("username"), mContext);
                    SharedPrefUtils.save("user_type", "synera", mContext);
                }
            } catch (JSONException e) {
                responseCode = INCORRECT_USER_PASS;
                result.putInt("code", responseCode);
                e.printStackTrace();
            }
        }
        else{
            responseCode = INCORRECT_USER_PASS;
            result.putInt("code", responseCode);
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        if (http != null)
            http.cancelHttpRequest();
        super.onCancelled();
    }

    /**
     * Turns a raw response into a Bundle. The body "0" means wrong credentials; otherwise every
     * key in AccountHelper.userKeys is copied as a string, and any key absent from the JSON turns
     * the code into UNEXPECTED_ERROR.
     */
    private Bundle parseJSON(String json) {
        Bundle result = new Bundle();
        int responseCode = OK;
        if (json.length() < 0) {
            responseCode = NETWORK_PROBLEM;
        } else if (json.contentEquals("0")) {
            responseCode = INCORRECT_USER_PASS;
        }
        if (responseCode == OK) {
            try {
                JSONObject jsonRoot = new JSONObject(json);
                for (String key : AccountHelper.userKeys) {
                    result.putString(key, jsonRoot.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                responseCode = UNEXPECTED_ERROR;
            }
        }
        result.putInt("code", responseCode);
        return result;
    }

    /**
     * Implemented by the caller; it receives the result Bundle on the UI thread after the task
     * finishes.
     */
    public interface SyneraLoginCallback {
        void onPostSyneraLogin(Bundle response);
    }
}
