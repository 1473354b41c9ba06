package com.symetec.android.drupal;

import android.content.Context;

import com.symetec.android.BuildConfig;
import com.symetec.android.utility.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Signs in to the Drupal site through its user login service.
 */
public class Drupal {
    /** Base address of the Drupal site; a run or test may point it elsewhere. */
    public static String baseUrl = BuildConfig.BASE_TRAFFIC;
    public static final String LOGIN_SERVICE = "api/user/login";

    private String user = "";

    public Drupal(Context context) {
    }

    public boolean login(String username, String password) {
        HashMap<String, String> data = new HashMap<>();
        data.put("username", username);
        data.put("password", password);
        String answer = new HttpUtils().post(baseUrl + LOGIN_SERVICE, data);
        try {
            user = new JSONObject(answer).getJSONObject("user").toString();
            return true;
        } catch (JSONException e) {
            user = "";
            return false;
        }
    }

    public String isLogin() {
        return user;
    }
}
