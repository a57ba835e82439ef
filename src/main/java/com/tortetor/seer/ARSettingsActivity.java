/*
 * Edits five floats stored through TorteTor float settings: idp, lens distance from screen, lens
 * vertical alignment, k1 and k2. Each one has a SeekBar from 0 to 1000 mapped linearly onto a
 * fixed range, and a field that shows its value: the three lengths in inches and millimetres, the
 * k values as plain numbers. Dragging a bar updates the value and its field at once, and the value
 * is saved only when the touch ends. resetAllSettings restores the defaults and saves all five. A
 * helper panel shows an image and localized text for the setting whose help button was pressed.
 */
package com.tortetor.seer;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.content.ContextCompat;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;

import java.util.Locale;

public class ARSettingsActivity extends Activity {
    /**
     * Working values written by the SeekBar listeners; a value reaches storage only in
     * onStopTrackingTouch or resetAllSettings.
     */
    float idp = 0;
    float lensDistance = 0;
    float lensVerticalAlignment = 0;
    float k1 = 0;
    float k2 = 0;

    SeekBar idpSeekBar, lensDistanceSeekBar, lensVerticalSeekBar, k1SeekBar, k2SeekBar;
    EditText idpField, lensDistanceField, lensVerticalField, k1Field, k2Field;

    View helperPanel;
    TextView helperTitle, helperDescription;
    ImageView helperImage;

    /**
     * Hides the system bars again each time insets are dispatched, so bars brought in by a swipe
     * are hidden on the next pass; default inset handling then runs.
     */
    private static WindowInsets applyInsets(WindowInsetsControllerCompat windowInsetsController, View v, WindowInsets insets) {
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        return v.onApplyWindowInsets(insets);
    }

    /**
     * With 0 decimals the int cast truncates toward zero (2.9 gives "2"); otherwise Locale.US
     * always uses '.' as the decimal separator, so 2.55906 with 2 decimals gives "2.56".
     */
    public String formatValue(float v, int decimals) {
        if (decimals == 0) {
            return "" + (int) v;
        }
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activityArSettings);

        getWindow().setNavigationBarColor(this.getColor(R.color.navigationBar));

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Lets the user swipe the hidden bars back in for a moment.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> applyInsets(windowInsetsController, v, insets));

        idpSeekBar = findViewById(R.id.idpSeekBar);
        lensDistanceSeekBar = findViewById(R.id.lensDistanceSeekBar);
        lensVerticalSeekBar = findViewById(R.id.lensVerticalSeekBar);
        k1SeekBar = findViewById(R.id.k1SeekBar);
        k2SeekBar = findViewById(R.id.k2SeekBar);

        idpField = findViewById(R.id.idpField);
        lensDistanceField = findViewById(R.id.lensDistanceField);
        lensVerticalField = findViewById(R.id.lensVerticalField);
        k1Field = findViewById(R.id.k1Field);
        k2Field = findViewById(R.id.k2Field);

        helperPanel = findViewById(R.id.helperPanel);
        helperTitle = findViewById(R.id.helperTitle);
        helperDescription = findViewById(R.id.helperDescription);
        helperImage = findViewById(R.id.helperImage);

        idp = TorteTor.getFloatSetting("idp", 2.55906f);
        idpSeekBar.setMin(0);
        idpSeekBar.setMax(1000);
        // Progress = (value - min) / span * 1000; the default 2.55906 gives 0.19685/0.3937*1000,
        // about 500, the middle of the bar. A stored value outside 2.36221..2.75591 produces
        // progress outside 0..1000, which SeekBar clamps.
        idpSeekBar.setProgress((int) ((idp - 2.36221f) / 0.39370012f * 1000f));
        // Millimetres are inches times 25.4, so the default shows "2.56 in / 65.0 mm".
        idpField.setText(String.format("%1$s in / %2$s mm", formatValue(idp, 2), formatValue(idp * 25.4f, 1)));
        idpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
                // Inverse of the mapping above; each step of progress changes the value by
                // 0.0003937 in.
                idp = (value / 1000f) * 0.39370012f + 2.36221f;
                idpField.setText(String.format("%1$s in / %2$s mm", formatValue(idp, 2), formatValue(idp * 25.4f, 1)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving waits for the end of the drag, so intermediate values are never stored.
                TorteTor.saveFloatSetting("idp", idp);
            }
        });

        lensDistance = TorteTor.getFloatSetting("lensDistanceFromScreen", 1.1811f);
        lensDistanceSeekBar.setMin(0);
        lensDistanceSeekBar.setMax(1000);
        // Range 0.9311..1.4311 in over a span of 0.5; the default 1.1811 lands at about 500.
        lensDistanceSeekBar.setProgress((int) ((lensDistance - 0.9311f) / 0.5f * 1000f));
        lensDistanceField.setText(String.format("%1$s in / %2$s mm", formatValue(lensDistance, 2), formatValue(lensDistance * 25.4f, 1)));
        lensDistanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
                lensDistance = (value / 1000f) * 0.5f + 0.9311f;
                lensDistanceField.setText(String.format("%1$s in / %2$s mm", formatValue(lensDistance, 2), formatValue(lensDistance * 25.4f, 1)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TorteTor.saveFloatSetting("lensDistanceFromScreen", lensDistance);
            }
        });

        lensVerticalAlignment = TorteTor.getFloatSetting("lensVerticalAlignmentFromBottom", 1.25984f);
        lensVerticalSeekBar.setMin(0);
        lensVerticalSeekBar.setMax(1000);
        // Range 0.25984..2.25984 in over a span of 2; the default 1.25984 lands at about 500.
        lensVerticalSeekBar.setProgress((int) ((lensVerticalAlignment - 0.25984f) / 2f * 1000f));
        lensVerticalField.setText(String.format("%1$s in / %2$s mm", formatValue(lensVerticalAlignment, 2), formatValue(lensVerticalAlignment * 25.4f, 1)));
        lensVerticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TorteTor.saveFloatSetting("lensVerticalAlignmentFromBottom", lensVerticalAlignment);
            }

            @Override
            public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
                lensVerticalAlignment = (value / 1000f) * 2f + 0.25984f;
                lensVerticalField.setText(String.format("%1$s in / %2$s mm", formatValue(lensVerticalAlignment, 2), formatValue(lensVerticalAlignment * 25.4f, 1)));
            }
        });

        k1 = TorteTor.getFloatSetting("k1", -0.01f);
        k1SeekBar.setMin(0);
        k1SeekBar.setMax(1000);
        // Range -1.01..0.99 over a span of 2; the default -0.01 lands at about 500.
        k1SeekBar.setProgress((int) ((k1 - -1.01f) / 2f * 1000f));
        k1Field.setText(formatValue(k1, 2));
        k1SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
                k1 = (value / 1000f) * 2f + -1.01f;
                k1Field.setText(formatValue(k1, 2));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TorteTor.saveFloatSetting("k1", k1);
            }
        });

        k2 = TorteTor.getFloatSetting("k2", 0.04f);
        k2SeekBar.setMin(0);
        k2SeekBar.setMax(1000);
        // Range -0.96..1.04 over a span of 2; the default 0.04 lands at about 500.
        k2SeekBar.setProgress((int) ((k2 - -0.96f) / 2f * 1000f));
        k2Field.setText(formatValue(k2, 2));
        k2SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
                k2 = (value / 1000f) * 2f + -0.96f;
                k2Field.setText(formatValue(k2, 2));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TorteTor.saveFloatSetting("k2", k2);
            }
        });

        // Hidden until helperButton fills it and shows it.
        helperPanel.setVisibility(View.GONE);
    }

    /**
     * Closes without saving, because each value was already stored when its drag ended.
     */
    public void closeButton(View v) {
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * setProgress may call onProgressChanged (fromTouch false), which recomputes the value from
     * the truncated progress; the saves below store whatever value each field holds after that.
     */
    public void resetAllSettings(View v) {
        idp = 2.55906f;
        idpSeekBar.setProgress((int) ((idp - 2.36221f) / 0.39370012f * 1000f));
        idpField.setText(String.format("%1$s in / %2$s mm", formatValue(idp, 2), formatValue(idp * 25.4f, 1)));

        lensDistance = 1.1811f;
        lensDistanceSeekBar.setProgress((int) ((lensDistance - 0.9311f) / 0.5f * 1000f));
        lensDistanceField.setText(String.format("%1$s in / %2$s mm", formatValue(lensDistance, 2), formatValue(lensDistance * 25.4f, 1)));

        lensVerticalAlignment = 1.25984f;
        lensVerticalSeekBar.setProgress((int) ((lensVerticalAlignment - 0.25984f) / 2f * 1000f));
        lensVerticalField.setText(String.format("%1$s in / %2$s mm", formatValue(lensVerticalAlignment, 2), formatValue(lensVerticalAlignment * 25.4f, 1)));

        k1 = -0.01f;
        k1SeekBar.setProgress((int) ((k1 - -1.01f) / 2f * 1000f));
        k1Field.setText(formatValue(k1, 2));

        k2 = 0.04f;
        k2SeekBar.setProgress((int) ((k2 - -0.96f) / 2f * 1000f));
        k2Field.setText(formatValue(k2, 2));

        // All five values are written, even the ones that were already at their defaults.
        TorteTor.saveFloatSetting("idp", idp);
        TorteTor.saveFloatSetting("lensDistanceFromScreen", lensDistance);
        TorteTor.saveFloatSetting("lensVerticalAlignmentFromBottom", lensVerticalAlignment);
        TorteTor.saveFloatSetting("k1", k1);
        TorteTor.saveFloatSetting("k2", k2);
    }

    public void dismissHelper(View v) {
        this.findViewById(R.id.helperPanel).setVisibility(View.GONE);
    }

    /**
     * k1 and k2 share one helper page; any other view id returns without showing the panel.
     */
    public void helperButton(View v) {
        if (v.getId() == R.id.idpHelpButton) {
            helperImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.idpHelper));
            helperTitle.setText(TorteTor.getLocalizedString(this, "idpTitle"));
            helperDescription.setText(TorteTor.getLocalizedString(this, "idpDescription"));
        } else if (v.getId() == R.id.lensScreenDistanceHelpButton) {
            helperImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.lensScreenDistanceHelper));
            helperTitle.setText(TorteTor.getLocalizedString(this, "lensScreenDistanceTitle"));
            helperDescription.setText(TorteTor.getLocalizedString(this, "lensScreenDistanceDescription"));
        } else if (v.getId() == R.id.lensVerticalAlignmentHelpButton) {
            helperImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.lensVerticalAlignmentHelper));
            helperTitle.setText(TorteTor.getLocalizedString(this, "lensVerticalAlignmentTitle"));
            helperDescription.setText(TorteTor.getLocalizedString(this, "lensVerticalAlignmentDescription"));
        } else if (v.getId() == R.id.k1HelpButton || v.getId() == R.id.k2HelpButton) {
            helperImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.lensDistortionHelper));
            helperTitle.setText(TorteTor.getLocalizedString(this, "LensDistortionCoefficientsTitle"));
            helperDescription.setText(TorteTor.getLocalizedString(this, "LensDistortionCoefficientsDescription"));
        } else {
            return;
        }
        this.findViewById(R.id.helperPanel).setVisibility(View.VISIBLE);
    }

}
