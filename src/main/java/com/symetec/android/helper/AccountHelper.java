/*
 * Keeps the signed-in user's profile in shared preferences under "LOGIN_" plus each name in
 * userKeys, with a separate login flag. Logging out blanks every prefixed value, including the
 * Facebook token that the login fragment writes under the same key.
 */
package com.symetec.android.helper;

import android.content.Context;
import android.os.Bundle;

import com.symetec.android.utility.SharedPrefUtils;

public class AccountHelper {

    private static final String DATA_PREFIX = "LOGIN";
    private static final String IS_LOGIN = "is_logged_in";
    public static final String[] userKeys = {"uid", "name", "mail", "status", "timezone", "profile_picture_fullpath", "facebook_access_token", "facebook_post_allowed", "longdousertoken"};

    /**
     * Writes every key in userKeys; a key missing from the bundle is passed on as null.
     */
    public static void saveAccountInfo(Bundle userData, Context context) {
        for (String userKey : userKeys) {
            SharedPrefUtils.save(String.format("%s_%s", DATA_PREFIX, userKey), userData.getString(userKey), context);
        }
    }

    /**
     * Callers pass the bare key, so "mail" reads "LOGIN_mail", and a value that was never stored
     * comes back as "".
     */
    public static String getAccountInfoFromKey(String key, Context context) {
        return SharedPrefUtils.load(String.format("%s_%s", DATA_PREFIX, key), "", context);
    }

    public static void setLoggedIn(boolean loggedIn, Context context) {
        // The flag has no prefix, so the clearing loop below leaves it alone; setting it to true
        // keeps the stored profile.
        SharedPrefUtils.save(IS_LOGIN, loggedIn, context);

        if (!loggedIn) {
            for (String userKey : userKeys) {
                SharedPrefUtils.save(String.format("%s_%s", DATA_PREFIX, userKey), "", context);
            }
        }
    }

    public static boolean isLoggedIn(Context context) {
        return SharedPrefUtils.load(IS_LOGIN, false, context);
    }
}
