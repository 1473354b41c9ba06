/*
 * Tests LoginActivity's password and Facebook sign-in against a local DrupalServer fake that is
 * started before each test and stopped after it. Each password test fills in the form and clicks
 * login. It then waits on the main looper until the activity finishes or a toast appears, and
 * checks what AccountHelper and SharedPrefUtils kept. The Facebook tests answer the login button's
 * request with a canned result and follow the intent to SyneraFacebookActivity. They then simulate
 * that page's redirect and hand its result back to LoginActivity. Drupal.baseUrl is static, so
 * startDrupal has to run before any activity sends a request.
 */
package com.symetec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;
import com.symetec.android.R;
import com.symetec.android.drupal.Drupal;
import com.symetec.android.helper.AccountHelper;
import com.symetec.android.utility.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import drupal.DrupalServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A new fake server is made for each test and stopped in stopDrupal, so no state or port
     * carries over between tests.
     */
    private DrupalServer server;

    @Before
    public void startDrupal() throws Exception {
        // Port 0 lets the system pick a free port. The second argument holds the name and password
        // that the passing sign-in tests use.
        server = new DrupalServer(0, "somchai:s3cret");
        // The static base URL is what sends every request from the activities under test to this
        // test's server.
        Drupal.baseUrl = server.baseUrl();
    }

    @After
    public void stopDrupal() {
        server.stop();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, which is about 10 seconds at most. Each round it
     * idles the main looper so that results posted from the background request can run. The final
     * assertTrue fails the test if the condition never came true.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Work posted to the main thread only runs when the looper is idled here, so without
            // this line the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns as soon as the click is made, before the request completes, so callers must waitFor
     * an outcome.
     */
    static LoginActivity signIn(String username, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.et_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bt_login).performClick();
        return activity;
    }

    @Test
    public void rightPasswordSignsInAndSavesTheAccount() throws Exception {
        LoginActivity activity = signIn("somchai", "s3cret");
        // A successful sign-in is observed as the activity finishing.
        waitFor(activity::isFinishing);
        assertTrue(AccountHelper.isLoggedIn(activity));
        assertEquals("somchai", AccountHelper.getAccountInfoFromKey("name", activity));
        // The password must not be kept: its preference key still reads the empty default.
        assertEquals("", SharedPrefUtils.load("user_password", "", activity));
    }

    @Test
    public void userNameInAnotherLetterCaseSignsIn() throws Exception {
        // A name that differs from the stored one only in letter case is still accepted.
        LoginActivity activity = signIn("SomChai", "s3cret");
        waitFor(activity::isFinishing);
        assertTrue(AccountHelper.isLoggedIn(activity));
    }

    @Test
    public void wrongPasswordShowsAMessageAndSavesNothing() throws Exception {
        LoginActivity activity = signIn("somchai", "guess");
        // On failure the activity stays open, and the only visible outcome is the toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.incorrect_user_pass), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(AccountHelper.isLoggedIn(activity));
        assertEquals("", AccountHelper.getAccountInfoFromKey("name", activity));
    }

    @Test
    public void noNetworkGivesAnEmptyResultAndSignsNobodyIn() throws Exception {
        // MapActivity is started here just to get a Context. Clearing the active network makes the
        // device look offline to the LoginActivity started next.
        Context context = Robolectric.setupActivity(MapActivity.class);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = signIn("somchai", "s3cret");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
        assertFalse(AccountHelper.isLoggedIn(activity));
    }

    /**
     * Clicks the Facebook button and checks that it asked for the login action. It answers with
     * user_id, token and email extras and the given result code. It then returns the next activity
     * LoginActivity started, or null if it started none.
     */
    static Intent facebookSignIn(LoginActivity activity, int resultCode, String email) {
        LoginButton button = (LoginButton) activity.findViewById(R.id.authButton);
        button.performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginButton.ACTION_LOGIN, asked.getAction());
        Intent answer = new Intent().putExtra("user_id", "fb-1001").putExtra("token", "fbtoken").putExtra("email", email);
        shadowOf(activity).receiveResult(asked, resultCode, answer);
        // The result handling may post work to the main thread, so the looper is idled before
        // reading the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void facebookSignInGoesThroughTheWebPageAndSavesTheAccount() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        Intent toWeb = facebookSignIn(activity, Activity.RESULT_OK, "somchai@mail.example");
        // The Facebook answer is passed on to the web page under new names, for example user_id
        // fb-1001 becomes the uid extra.
        assertEquals(SyneraFacebookActivity.class.getName(), toWeb.getComponent().getClassName());
        assertEquals("fb-1001", toWeb.getStringExtra("uid"));
        assertEquals("somchai@mail.example", toWeb.getStringExtra("email"));
        assertEquals("fbtoken", toWeb.getStringExtra("token"));

        SyneraFacebookActivity web = Robolectric.buildActivity(SyneraFacebookActivity.class, toWeb).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.web_view);
        // The page is loaded with a socialtoken built as fb, user id and token joined by colons.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("socialtoken=fb:fb-1001:fbtoken"));
        // Simulates the page redirecting to the app's own scheme. Its two path segments, member77
        // and usertoken9, end up as the saved name and longdousertoken below.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ldtraffic://login/member77/usertoken9");
        assertTrue(web.isFinishing());

        // Hands the web activity's result back to LoginActivity, as the framework would when the
        // web activity closes.
        shadowOf(activity).receiveResult(toWeb, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(activity.isFinishing());
        assertTrue(AccountHelper.isLoggedIn(activity));
        assertEquals("fb-1001", AccountHelper.getAccountInfoFromKey("uid", activity));
        assertEquals("member77", AccountHelper.getAccountInfoFromKey("name", activity));
        assertEquals("somchai@mail.example", AccountHelper.getAccountInfoFromKey("mail", activity));
        assertEquals("fbtoken", AccountHelper.getAccountInfoFromKey("facebook_access_token", activity));
        assertEquals("usertoken9", AccountHelper.getAccountInfoFromKey("longdousertoken", activity));
    }

    @Test
    public void facebookSignInWithoutAnEmailStillGoesToTheWebPage() {
        Intent toWeb = facebookSignIn(Robolectric.setupActivity(LoginActivity.class), Activity.RESULT_OK, null);
        assertEquals(SyneraFacebookActivity.class.getName(), toWeb.getComponent().getClassName());
        // A missing Facebook email is passed on as an empty string, not as null.
        assertEquals("", toWeb.getStringExtra("email"));
    }

    @Test
    public void cancelledFacebookSignInSignsNobodyIn() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // A cancelled login starts no activity, so the helper returns null, and no Facebook token
        // is kept.
        assertNull(facebookSignIn(activity, Activity.RESULT_CANCELED, "somchai@mail.example"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(AccountHelper.isLoggedIn(activity));
    }
}
