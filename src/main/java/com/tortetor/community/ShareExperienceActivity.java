/*
 * Shows the photo named by the intent and, on share, posts the typed text with that photo file to
 * /community/experience. Success thanks the user and closes once the message's callback runs;
 * failure shows a message and keeps the screen open.
 */
package com.tortetor.community;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tortetor.seer.R;
import com.tortetor.utils.HttpRequest;
import com.tortetor.utils.TorteTor;

import java.io.File;
import java.net.URI;

import org.json.JSONObject;

/**
 * Shares the exported photo (extra "photoAbsolutePath", a file URI) with the user's text:
 * POST /community/experience, JSON {text} plus the photo. Needs a logged-in user (the viewer
 * sends others to LoginActivity first).
 */
public class ShareExperienceActivity extends Activity {
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_experience);
        photoPath = new File(URI.create(getIntent().getStringExtra("photoAbsolutePath"))).getAbsolutePath();
        ((ImageView) findViewById(R.id.experiencePhoto)).setImageBitmap(BitmapFactory.decodeFile(photoPath));
    }

    public void share(View view) {
        JSONObject experience = new JSONObject();
        try {
            // The text is sent as typed, without trimming.
            experience.put("text", ((EditText) findViewById(R.id.experienceText)).getText().toString());
        } catch (Exception ignored) {
        }
        TorteTor.sendPost("/community/experience", experience, new String[]{photoPath}, this, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int status, JSONObject body) {
                TorteTor.showMessageWithCallback(ShareExperienceActivity.this, "ThanksForSharing", () -> finish());
            }

            @Override
            public void onError(String url, int status, JSONObject body) {
                TorteTor.showMessage(ShareExperienceActivity.this, "ShareFailed");
            }
        });
    }
}
