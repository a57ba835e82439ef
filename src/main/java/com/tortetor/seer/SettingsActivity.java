/*
 * Builds a settings screen whose controls read and write preferences through TorteTor's static get
 * and set helpers. The screen has a sensitivity slider, a data-limit switch and slider, a usage
 * readout, and three video resolution buttons. onCreate loads each stored value into its control
 * and attaches listeners that write back on every change, so nothing is saved on exit. Resolution
 * is stored as the enum's label string, and updateResolutionButtons re-reads that preference to
 * highlight the matching button, so it is called after writes to it. Choosing 1080P requires a
 * subscription and, the first time, a confirmation dialog whose positive button completes the
 * change.
 */
package com.tortetor.seer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.ui.LocalizedLabel;
import com.tortetor.utils.TorteTor;

import java.text.DecimalFormatSymbols;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The highlight comes from the stored preference, so the buttons match it before any
        // click.
        updateResolutionButtons();
        getWindow().setNavigationBarColor(getColor(R.color.settingsBackground));

        // The stored range is 1 to 20 while the slider runs 0 to 19: progress is the value minus
        // one, and the listener adds the one back. A stored 10, the default, shows as progress 9,
        // and anything above 20 is shown as 20.
        int dictionarySensitivity = TorteTor.getIntPref("dictionarySensitivity", 10);
        SeekBar seekBar = findViewById(R.id.definitionControl);
        seekBar.setMax(19);
        seekBar.setProgress((dictionarySensitivity > 20 ? 20 : dictionarySensitivity) - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
                // This writes on every change, including programmatic ones such as
                // resetAllSettings setting progress 9, which stores 10.
                TorteTor.setIntPref("dictionarySensitivity", progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar slider) {}
            @Override
            public void onStopTrackingTouch(SeekBar slider) {}
        });

        SwitchCompat switchCompat = findViewById(R.id.dataLimitToggle);
        // The checked state is set before the listener is attached, so loading it writes nothing
        // and does not toggle the cards. That is why their visibility is set by hand after the
        // listener.
        switchCompat.setChecked(TorteTor.getBooleanPref("limitData", false));
        switchCompat.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                // This updates both the field on the shared TorteTor instance and the stored
                // preference, so the two stay in step.
                TorteTor.getInstance().dataLimited = buttonView.isChecked();
                TorteTor.setBooleanPref("limitData", buttonView.isChecked());
                findViewById(R.id.dataLimitReasonCard).setVisibility(buttonView.isChecked()? View.VISIBLE: View.GONE);
                findViewById(R.id.dataUsageContainer).setVisibility(buttonView.isChecked()? View.VISIBLE: View.GONE);
            }
        );
        findViewById(R.id.dataLimitReasonCard).setVisibility(switchCompat.isChecked()? View.VISIBLE: View.GONE);
        findViewById(R.id.dataUsageContainer).setVisibility(switchCompat.isChecked()? View.VISIBLE: View.GONE);

        // Slider progress 0 to 46 maps to 5 to 51 MB by adding 5. The value 51 means no limit and
        // is shown as the current locale's infinity symbol. A stored 60 is clamped to 51 for
        // display, giving progress 46, but the preference itself is only rewritten when the slider
        // changes.
        int dataLimit = TorteTor.getIntPref("dataLimit", 15);
        TextView dataLimitText = findViewById(R.id.dataLimitText);
        SeekBar dataLimitSlider = (SeekBar) findViewById(R.id.dataLimitSlider);
        dataLimitSlider.setMax(46);
        // 51 MB and above means no limit
        if (dataLimit >= 51) {
            dataLimitText.setText(String.format("%1$sMB", DecimalFormatSymbols.getInstance().getInfinity()));
            dataLimit = 51;
        }else{
            dataLimitText.setText(String.format("%1$sMB", dataLimit));
        }
        dataLimitSlider.setProgress(dataLimit - 5);
        dataLimitSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar p1, int p2, boolean p3) {
                // Example: progress 10 stores 15, the default, and shows 15MB; progress 46 stores
                // 51 and shows the infinity symbol.
                TorteTor.setIntPref("dataLimit", p2 + 5);
                if (p2 + 5 >= 51) {
                    dataLimitText.setText(String.format("%1$sMB", DecimalFormatSymbols.getInstance().getInfinity()));
                }else{
                    dataLimitText.setText(String.format("%1$sMB", p2 + 5));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar p1) {}
            @Override
            public void onStopTrackingTouch(SeekBar p1) {}
        });
        ((TextView) findViewById(R.id.usageLabel)).setText(String.format("%1$sMB", (double) TorteTor.getLongPref("dataUsageBytes", 0L) / (1024 * 1024)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    public void closeButton(View button) {
        this.finish();
    }

    /**
     * Restores the 720P resolution and the default sensitivity; the data-limit switch and slider
     * are left as they are.
     */
    public void resetAllSettings(View view) {
        TorteTor.setStringPref("videoResolution", Resolution.HD_720P.toString());
        ((LocalizedLabel) findViewById(R.id.videoQualityDescription)).setLocalizedText("720pdescriptor");
        updateResolutionButtons();
        SeekBar seekBar = findViewById(R.id.definitionControl);
        // Progress 9 corresponds to a stored sensitivity of 10; the slider listener performs the
        // write.
        seekBar.setProgress(9);
    }

    public void changeResolution(View view) {
        if (view.getId() == R.id.o540PButton) {
            TorteTor.setStringPref("videoResolution", Resolution.LOW_540P.toString());
            ((LocalizedLabel) findViewById(R.id.videoQualityDescription)).setLocalizedText("480pdescriptor");
        }else if (view.getId() == R.id.hd720PButton) {
            TorteTor.setStringPref("videoResolution", Resolution.HD_720P.toString());
            ((LocalizedLabel) findViewById(R.id.videoQualityDescription)).setLocalizedText("720pdescriptor");
        }else if (view.getId() == R.id.hd1080PButton) {
            // Non-subscribers get the purchase popup instead, and the stored resolution is left
            // unchanged.
            if (TorteTor.isSubscribed()) {
                // The flag is only set when the dialog is confirmed, so choosing No brings the
                // warning back on the next tap.
                if (!TorteTor.getBooleanPref("hasShownVideoResolutionWarning", false)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(TorteTor.getLocalizedString(this, "Performance Warning"));
                    alertDialog.setMessage(TorteTor.getLocalizedString(this, "Performance Warning Description"));
                    alertDialog.setPositiveButton(TorteTor.getLocalizedString(this, "Yes"), (dialog, which) -> onResolutionWarningConfirmed(dialog, which));
                    alertDialog.setNegativeButton(TorteTor.getLocalizedString(this, "No"), (dialog, which) -> dismissDialog(dialog, which));
                    AlertDialog dialogInstance = alertDialog.create();
                    dialogInstance.show();
                    // Returns before the button refresh, because the Yes callback saves 1080P and
                    // refreshes the buttons itself.
                    return;
                }
                TorteTor.setStringPref("videoResolution", Resolution.HD_1080P.toString());
                ((LocalizedLabel) findViewById(R.id.videoQualityDescription)).setLocalizedText("1080pdescriptor");
            } else {
                Intent purchaseIntent = new Intent(this, PurchasePopupActivity.class);
                purchaseIntent.putExtra("title", TorteTor.getLocalizedString(this, "PremiumFeatureWarning"));
                purchaseIntent.putExtra("description", TorteTor.getLocalizedString(this, "RecordingHDPurchaseError"));
                purchaseIntent.putExtra("isDark", true);
                startActivity(purchaseIntent);
            }
        }
        // This runs on every path that does not return early, including the purchase popup, where
        // it redraws the unchanged selection.
        updateResolutionButtons();
    }

    public void updateResolutionButtons() {
        // Values that match none of the labels fall back to 720P through fromLabel.
        Resolution resolution = Resolution.fromLabel(TorteTor.getStringPref("videoResolution", Resolution.HD_720P.toString()));
        ((Button) findViewById(R.id.o540PButton)).setTextColor(Color.BLACK);
        ((Button) findViewById(R.id.hd720PButton)).setTextColor(Color.BLACK);
        ((Button) findViewById(R.id.hd1080PButton)).setTextColor(Color.BLACK);
        // Every button is cleared first, so exactly one ends up selected and drawn in white after
        // the switch.
        findViewById(R.id.o540PButton).setSelected(false);
        findViewById(R.id.hd720PButton).setSelected(false);
        findViewById(R.id.hd1080PButton).setSelected(false);
        switch (resolution) {
            case LOW_540P:
                ((Button) findViewById(R.id.o540PButton)).setTextColor(Color.WHITE);
                findViewById(R.id.o540PButton).setSelected(true);
                break;
            case HD_720P:
                ((Button) findViewById(R.id.hd720PButton)).setTextColor(Color.WHITE);
                findViewById(R.id.hd720PButton).setSelected(true);
                break;
            case HD_1080P:
                ((Button) findViewById(R.id.hd1080PButton)).setTextColor(Color.WHITE);
                findViewById(R.id.hd1080PButton).setSelected(true);
                break;
        }
    }

    public enum Resolution {
        HD_1080P("1080P"),
        HD_720P("720P"),
        LOW_540P("540P");

        private final String label;
        Resolution(String label) {
            this.label = label;
        }

        /**
         * The comparison ignores case, so a stored "1080p" still maps to HD_1080P; any other text
         * gives HD_720P.
         */
        public static Resolution fromLabel(String label) {
            if (label.equalsIgnoreCase("540P")) {
                return LOW_540P;
            } else if (label.equalsIgnoreCase("1080P")) {
                return HD_1080P;
            }
            return HD_720P;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public void showDataMessage(View view) {
        TorteTor.showErrorDialog(this, "WhyDataRequired", "DataReasonSeer");
    }

    /**
     * Completes the 1080P choice deferred by changeResolution and records that the warning was
     * seen, so later taps switch directly.
     */
    private void onResolutionWarningConfirmed(DialogInterface dialog, int which) {
        TorteTor.setStringPref("videoResolution", Resolution.HD_1080P.toString());
        TorteTor.setBooleanPref("hasShownVideoResolutionWarning", true);
        ((LocalizedLabel) findViewById(R.id.videoQualityDescription)).setLocalizedText("1080pdescriptor");
        updateResolutionButtons();
        dialog.dismiss();
    }

    /**
     * Closes the dialog without changing any preference, leaving the previous resolution selected.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
