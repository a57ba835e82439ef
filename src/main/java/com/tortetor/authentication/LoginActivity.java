package com.tortetor.authentication;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tortetor.seer.R;
import com.tortetor.utils.HttpRequest;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

/**
 * Logs in with email and password: POST /auth {email, password} answers {id, token}, which
 * become the session (TorteTor.saveSession); the screen then closes. A refusal shows
 * "LoginFailed" and keeps the screen open.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    public void login(View view) {
        JSONObject credentials = new JSONObject();
        try {
            credentials.put("email", ((EditText) findViewById(R.id.loginEmail)).getText().toString().trim());
            credentials.put("password", ((EditText) findViewById(R.id.loginPassword)).getText().toString());
        } catch (Exception ignored) {
        }
        TorteTor.sendPost("/auth", credentials, null, this, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int status, JSONObject body) {
                TorteTor.saveSession(body.optString("id"), body.optString("token"));
                runOnUiThread(() -> finish());
            }

            @Override
            public void onError(String url, int status, JSONObject body) {
                TorteTor.showMessage(LoginActivity.this, "LoginFailed");
            }
        });
    }
}
