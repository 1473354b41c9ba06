package com.symetec.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.symetec.android.R;
import com.symetec.android.fragment.FacebookLoginFragment;
import com.symetec.android.helper.AccountHelper;
import com.symetec.android.task.SyneraLoginTask;

/**
 * Sign-in with a user name and password, or with Facebook through SyneraFacebookActivity. A
 * successful sign-in saves the account and closes the screen.
 */
public class LoginActivity extends AppCompatActivity implements FacebookLoginFragment.FacebookAuthCallback,
        SyneraLoginTask.SyneraLoginCallback {

    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("username", etUsername.getText().toString());
                params.putString("password", etPassword.getText().toString());
                new SyneraLoginTask(LoginActivity.this, LoginActivity.this).execute(params);
            }
        });
    }

    @Override
    public void onPostSyneraLogin(Bundle response) {
        int code = response.getInt("code", SyneraLoginTask.NETWORK_PROBLEM);
        if (code == SyneraLoginTask.OK) {
            signedIn(response);
        } else if (code == SyneraLoginTask.INCORRECT_USER_PASS) {
            Toast.makeText(this, R.string.incorrect_user_pass, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.network_problem, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFacebookStatusChanged(boolean connected, String facebookId, String email, String token) {
        if (connected) {
            Intent intent = new Intent(this, SyneraFacebookActivity.class);
            intent.putExtra("uid", facebookId);
            intent.putExtra("email", email);
            intent.putExtra("token", token);
            startActivityForResult(intent, SyneraFacebookActivity.ACTIVITY_ID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null
                && data.getIntExtra("ID", 0) == SyneraFacebookActivity.ACTIVITY_ID) {
            Bundle user = new Bundle();
            user.putString("uid", data.getStringExtra("uid"));
            user.putString("name", data.getStringExtra("username"));
            user.putString("mail", data.getStringExtra("email"));
            user.putString("facebook_access_token", data.getStringExtra("facebookToken"));
            user.putString("longdousertoken", data.getStringExtra("token"));
            signedIn(user);
        }
    }

    private void signedIn(Bundle user) {
        AccountHelper.saveAccountInfo(user, this);
        AccountHelper.setLoggedIn(true, this);
        finish();
    }
}
