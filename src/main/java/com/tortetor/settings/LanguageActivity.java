package com.tortetor.settings;

import com.tortetor.seer.R;

import app.language.LanguageAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tortetor.utils.TorteTor;

public final class LanguageActivity extends Activity {
  private ListView listView;
  private LanguageAdapter adapter;
  private View translationView;
  private TextView translateLabel;
  private SwitchCompat translateSwitch;
  private boolean translateEnabled;

  public LanguageActivity() {
    // Read once per instance, before the layout exists, and shown by the translate switch. It
    // defaults to false when the preference was never stored.
    translateEnabled = TorteTor.getBooleanPref("translate", false);
  }

  public final void closeButton(View v) {
    finish();
    // Must follow finish() so the closing transition uses these animations instead of the default.
    overridePendingTransition(R.anim.closeEnter, R.anim.closeExit);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setNavigationBarColor(getColor(R.color.navigationBar));
    setContentView(R.layout.activityLanguage);

    listView = findViewById(R.id.languageList);
    adapter = new LanguageAdapter(this);
    listView.setAdapter(adapter);

    translationView = findViewById(R.id.translateView);
    translateLabel = findViewById(R.id.translateLabel);
    translateSwitch = findViewById(R.id.translateSwitch);
    translateSwitch.setChecked(translateEnabled);
    translateSwitch.setOnCheckedChangeListener((button, checked) -> TorteTor.setBooleanPref("translate", checked));
    // The translation option is only offered in the original variant
    if (!TorteTor.appVariant.equals("original")) {
      // Hidden as GONE, so the row also gives up its layout space.
      translationView.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }
}
